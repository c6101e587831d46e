/*
 * Prints an environment variable, then shows that a HashMap stores null keys and values, with a
 * repeated null key replacing the earlier value.
 */
package jk;

import java.util.HashMap;
import java.util.Map;

public class TT {
	public static void main(String[] args) {
		System.out.println(System.getenv("computername"));
		Map<String, String> map = new HashMap<String, String>(); 
		map.put("a", null);
		map.put(null, "b");
		map.put(null, null);
		System.out.println(map);
		
	}
}
