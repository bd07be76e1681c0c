package melvavo.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DlgChangelogTest {

    @Test
    void changelogIsBundled() throws Exception {
        assertTrue(DlgChangelog.readText().contains("1.1.0"));
    }
}
