/*
 * Maps a knowledge-repository status key to its constant, with null for any unknown key.
 */
package kd.fi.fgptas.business.audit;

/**
 * GPT知识库状态
 */
public enum GaiRepoStatus {
    NEW("0"),
    RUNNING("1"),
    SUCCESS("2"),
    FAIL("3");

    private final String key;

    GaiRepoStatus(String key) {
        this.key = key;
    }

    /**
     * @return 未知的key返回null
     */
    public static GaiRepoStatus keyOf(String key) {
        // RagWaiting builds the key with status + "", so a null status arrives as the text "null"
        // and falls through to null.
        for (GaiRepoStatus status : values()) {
            if (status.key.equals(key)) {
                return status;
            }
        }
        return null;
    }
}
