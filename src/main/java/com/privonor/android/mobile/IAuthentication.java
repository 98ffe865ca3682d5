package com.privonor.android.mobile;

/**
 * An authentication configuration; AuthenticatorFactory makes its authenticator.
 */
interface IAuthentication {
}
