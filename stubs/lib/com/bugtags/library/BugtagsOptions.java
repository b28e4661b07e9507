// Stand-in for Bugtags' BugtagsOptions: the builder keeps nothing (no bug-report service here).
package com.bugtags.library;

public class BugtagsOptions {

    public static class Builder {

        /**
         * Each setter ignores its flag in this stub, while the library's builder keeps it for
         * build.
         */
        public Builder trackingLocation(boolean on) {
            return this;
        }

        public Builder trackingCrashLog(boolean on) {
            return this;
        }

        public Builder trackingConsoleLog(boolean on) {
            return this;
        }

        public Builder trackingUserSteps(boolean on) {
            return this;
        }

        public Builder crashWithScreenshot(boolean on) {
            return this;
        }

        public BugtagsOptions build() {
            return new BugtagsOptions();
        }
    }
}
