package com.zaltatro.common.account;

/**
 * Stand-in for the account service, which is not rebuilt: nobody is signed in.
 */
public class AccountManager {

	public static int getUserId() {
		return 0;
	}
}
