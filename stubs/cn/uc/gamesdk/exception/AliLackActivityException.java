// Stand-in for the UC game SDK (sign-in and billing): thrown when a call has no activity.
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
}
