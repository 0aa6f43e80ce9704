/*
 * Factories for fresh collections; lmap keeps insertion order, which fixes ExcelExpUtil's column
 * order for records built with it.
 */
package com.norvevo.excp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Utils {
	public Map map(){
		return new HashMap<>();
	}
	
	public Map lmap(){
		return new LinkedHashMap<>();
	}
	
	public List list(){
		return new ArrayList<>();
	}
}
