/*
 * Pairs a login name with its Mail summary.
 */
package com.valvalio.ec.unidesk.jt.models.desktop;

public class Mails {

	public String loginname;
	public Mail mail;
}
