/*
 * Sorts Bundle keys lexicographically with String.compareTo for WeixinSigner.sortBundle.
 */
package com.dornero.android.weixin;

import java.util.Comparator;

final class BundleKeyComparator implements Comparator<String> {   

	@Override
	public int compare(String first, String second) {   
       return first.compareTo(second);   
    }   

}
