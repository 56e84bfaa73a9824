/*
 * Contract for checking stored purchases for a package, and for ending that check.
 */
package jp.co.teltetia.billing;

import android.content.Context;

import java.util.List;

public interface PuchaseRelation {

	public boolean checkPuchase(Context con,List<String> productId_list,String pakage_name);
	
	public boolean endCheckPuchase();
}
