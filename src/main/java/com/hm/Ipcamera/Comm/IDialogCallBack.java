/*
 * Callback pair: one method for the OK choice and one for cancel.
 */
package com.hm.Ipcamera.Comm;

public interface IDialogCallBack {
	void onClickOK();
	
	void onClickCancel();
}
