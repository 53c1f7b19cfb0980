/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), a hosted service that can't be had
 * here; the one version served has no onAIHelpInitialized(boolean, String). Called members only.
 * The game ships the real SDK; this is left out of the library jar.
 */
package net.aihelp.ui.listener;

public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized(boolean isSuccess, String message);
}
