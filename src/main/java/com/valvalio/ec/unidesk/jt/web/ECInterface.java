/*
 * Lets an ECPlugin ask its host to start an activity for a result with a request code.
 */
package com.valvalio.ec.unidesk.jt.web;

import android.content.Intent;

public interface ECInterface{

    public abstract void startActivityForResult(ECPlugin command, Intent intent, int requestCode);
}
