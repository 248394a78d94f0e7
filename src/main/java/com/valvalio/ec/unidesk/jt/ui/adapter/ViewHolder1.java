/*
 * Caches the single text view of a CommOptionsAdapter row for reuse.
 */
package com.valvalio.ec.unidesk.jt.ui.adapter;

import android.widget.TextView;

class ViewHolder1 {
	TextView textView;
}
