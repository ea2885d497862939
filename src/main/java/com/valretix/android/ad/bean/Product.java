/*
 * Holds one product entry with its nested ad record. toString serializes it to JSON, equals
 * compares the product id plus the nested ad id, and toLiteProduct builds a smaller view whose
 * icon points to a locally cached picture when one exists.
 */
package com.valretix.android.ad.bean;

import com.valretix.android.ad.AdCache;
import com.s1.json.core.JsonSerializer;
import com.s1.lib.internal.BaseEntity;

import java.io.File;
import java.util.Objects;

public class Product extends BaseEntity {

    public Ad ad_info_detail;

    public String product_icon;

    public String product_package;

    public String product_name;

    public String product_desc;

    public String product_url;

    public String product_version;

    public String click_type_object;

    public int net_type;

    public String id;

    public int showType;

    @Override
    public String toString() {
        String info = new JsonSerializer().toJson(this).toString();
        return info;
    }

    @Override
    public boolean equals(Object o) {
        Product product = (Product) o;
        // Two products are equal only when both have ad_info_detail, and both id and ad_info_id
        // match under Objects.equals, so two null ids count as matching.
        if (product.ad_info_detail == null || ad_info_detail == null)
            return false;
        if (Objects.equals(product.id, this.id)
                && Objects.equals(product.ad_info_detail.ad_info_id, this.ad_info_detail.ad_info_id))
            return true;
        return false;
    }

    public final LiteProduct toLiteProduct() {
        LiteProduct product = new LiteProduct();
        product.id = null != ad_info_detail ? ad_info_detail.ad_info_id : null;
        product.name = null != ad_info_detail ? ad_info_detail.ad_name : null;
        String old = null != ad_info_detail ? ad_info_detail.ad_pic_url : null;
        // For a non-empty picture URL, AdCache.getLocalPath maps it to a local path, which is used
        // if that file exists; otherwise the remote URL is kept, and a null or empty URL passes
        // through unchanged.
        if (null != old && !"".equals(old)) {
            // 本地已缓存则使用本地路径
            if (new File(AdCache.getLocalPath(old)).exists()) {
                old = AdCache.getLocalPath(old);
            } else {
                old = ad_info_detail.ad_pic_url;
            }
        }
        product.icon = old;
        product.description = null != ad_info_detail ? ad_info_detail.ad_desc : null;
        return product;
    }


}
