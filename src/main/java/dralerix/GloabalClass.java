/*
 * Holds one public static string flag that any code may read or reassign.
 */
package dralerix;

public class GloabalClass {
	
	public static String mServerFlag = "";
	
}
