/*
 * Sorts map keys lexicographically with String.compareTo for WeixinSigner.sortMap.
 */
package com.dornero.android.weixin;

import java.util.Comparator;

final class MapKeyComparator implements Comparator<String> {   

	@Override
	public int compare(String first, String second) {   
       return first.compareTo(second);   
    }   

}
