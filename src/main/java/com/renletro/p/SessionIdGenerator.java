/*
 * Builds a session id from a random UUID with the hyphens removed, giving 32 hex characters.
 */
package com.renletro.p;

import java.util.UUID;

/**
 * 会话号：32 位十六进制
 */
public class SessionIdGenerator {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
