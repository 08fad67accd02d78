/*
 * Maps between Android attribute names and their int ids, read by reflection from the fields of
 * android.R$attr, and also keeps per-instance name-to-id entries that the decoder records.
 */
package daltazo.axml;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class AxmlNameHelper {

	private final static Map<Integer,String> mAxmlNameMap;
	private final static Map<String,Integer> mAxmlStrNameMap;
	static{
		mAxmlNameMap=new HashMap<Integer,String>();
	  mAxmlStrNameMap=new HashMap<String,Integer>();
		try{
			// Where android.R$attr cannot be loaded, the error is swallowed and both maps stay
			// empty, so every lookup falls back to its default.
			Class<?> clazz=Class.forName("android.R$attr");
			Field[] fields=clazz.getDeclaredFields();
			for(Field field:fields){
				if (field.getType()==int.class){
					int id=field.getInt(null);
					String name=field.getName();
					mAxmlNameMap.put(id, name);
			    mAxmlStrNameMap.put(name, id);
				}
			}
		}catch(Throwable e){}
	}
	
	public static Integer get(String name){
		return mAxmlStrNameMap.get(name);
	}
	public static String get(int id){
		return mAxmlNameMap.get(id);
	}
	
	public static int getResourceId(String name, int def) {
        Integer value = get(name);
		if (value == null) {
		    return def;
	    } else {
		    return value;
		}
	}

	
	/**
	 * Filled through putSpecial and checked by getSpecial before the android lookup.
	 */
	private final Map<String, Integer> specialMap = new HashMap<>();
	public int getSpecial(String name, int def) {
		Integer value = specialMap.get(name);
		if (value != null) return value;
		Integer value2 = get(name);
		if (value2 != null) return value2;
		return def;
	}

	public void putSpecial(String key, int value) {
		specialMap.put(key, value);
	}
}
