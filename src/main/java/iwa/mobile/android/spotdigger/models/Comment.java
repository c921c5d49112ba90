/*
 * Model holding a raw JSON string in one package-visible field.
 */
package iwa.mobile.android.spotdigger.models;

public class Comment {
	
	String JSON;

}
