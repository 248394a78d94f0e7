/*
 * Lets a caller supply an Android Context and receive data delivered under a named callback.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.content.Context;

public interface CallbackContext {

    public Context getContext();

    public void callBack(final String strCallback, final String data);

}
