/*
 * Declares the app's custom permission names as string constants in a nested permission class.
 */
package tw.com.telvavo.u1go;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="tw.com.telvavo.u1go.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="tw.com.telvavo.u1go.permission.MAPS_RECEIVE";

	}
}
