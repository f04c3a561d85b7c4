/*
 * Checks how log files are chosen under a byte budget: newest first by modification time,
 * directories skipped, and selection stops at the first file that would go over the budget, even
 * when an older, smaller file would still fit. The newest file is kept even when it alone is
 * larger than the budget.
 */
package com.teltaza.posdeviceapp.remote.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerifoneLogArchiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File log(String name, int size, long modified) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void newestFilesAreKeptUntilTheBudgetIsExceeded() throws Exception {
        File oldest = log("a.log", 1, 1_000_000);
        File newest = log("b.log", 6, 3_000_000);
        File middle = log("c.log", 3, 2_000_000);
        File older = log("d.log", 4, 1_500_000);
        File dir = folder.newFolder("archives");

        // Worked: 6 + 3 = 9 fits in 10; adding the 4-byte file would make 13, so selection stops
        // and the 1-byte file is never tried.
        assertEquals(Arrays.asList(newest, middle),
                VerifoneLogArchiver.newestWithinBudget(Arrays.asList(oldest, dir, older, middle, newest), 10));
        List<File> oversized = VerifoneLogArchiver.newestWithinBudget(Arrays.asList(oldest, newest), 2);
        assertEquals(Arrays.asList(newest), oversized);
    }
}
