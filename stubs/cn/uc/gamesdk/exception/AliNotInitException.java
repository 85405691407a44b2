// Stand-in for the UC game SDK (sign-in and billing): thrown when a call comes before init.
package cn.uc.gamesdk.exception;

public class AliNotInitException extends Exception {
}
