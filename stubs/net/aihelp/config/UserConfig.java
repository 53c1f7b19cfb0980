/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), a hosted service that can't be had
 * here; the one version served has no onAIHelpInitialized(boolean, String). Called members only.
 * The game ships the real SDK; this is left out of the library jar.
 */
package net.aihelp.config;

public class UserConfig {
    private final String mUserId;
    private final String mUserName;
    private final String mServerId;
    private final String mUserTags;
    private final String mCustomData;

    private UserConfig(Builder builder) {
        mUserId = builder.mUserId;
        mUserName = builder.mUserName;
        mServerId = builder.mServerId;
        mUserTags = builder.mUserTags;
        mCustomData = builder.mCustomData;
    }

    @Override
    public String toString() {
        return "userId=" + mUserId + ", userName=" + mUserName + ", serverId=" + mServerId
                + ", userTags=" + mUserTags + ", customData=" + mCustomData;
    }

    public static class Builder {
        private String mUserId;
        private String mUserName;
        private String mServerId;
        private String mUserTags;
        private String mCustomData;

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            mUserName = userName;
            return this;
        }

        public Builder setServerId(String serverId) {
            mServerId = serverId;
            return this;
        }

        public Builder setUserTags(String userTags) {
            mUserTags = userTags;
            return this;
        }

        public Builder setCustomData(String customData) {
            mCustomData = customData;
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
