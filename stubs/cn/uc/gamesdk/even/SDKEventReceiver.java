// Stand-in for the UC game SDK (sign-in and billing): a receiver whose @Subscribe methods hear the SDK's answers.
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
