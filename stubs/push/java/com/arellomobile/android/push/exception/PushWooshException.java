// Stand-in for the push service's Android SDK, written for this project: a failure reported by
// the push service.
package com.arellomobile.android.push.exception;

public class PushWooshException extends Exception {
}
