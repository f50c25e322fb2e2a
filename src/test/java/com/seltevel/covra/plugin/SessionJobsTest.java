package com.seltevel.covra.plugin;

import static com.seltevel.covra.plugin.CovraUi.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SessionJobsTest {

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    @Test
    void liveCoverageFromALogFile() throws Exception {
        CovraPanel panel = open("Live");
        var config = config("live.log");
        Files.writeString(Path.of(config.logPath), "01-01 12:00:00.000  1  1 D ANDROLOG: ACTIVITY=com.demo.MainActivity\n");
        start(panel, config);
        waitFor("the restored activity", () -> text(panel).contains("1 covered items"));
        Files.writeString(Path.of(config.logPath), "D/ANDROLOG( 12): ACTIVITY=com.demo.SecondActivity\n", StandardOpenOption.APPEND);
        waitFor("the live activity", () -> text(panel).contains("2 covered items"));
        assertTrue(text(panel).contains("com.demo"));
    }
}
