/*
 * Callback for dialog outcomes, where yes and ok share 1 and no and cancel share 0.
 */
package com.zalraren.utils;

public interface KDialogResult {
    
    public final static int ID_YES = 1;
    public final static int ID_NO = 0;
    
    public final static int ID_OK = 1;
    public final static int ID_CANCEL = 0;
    
    public void onResult(int result, Object options);
}
