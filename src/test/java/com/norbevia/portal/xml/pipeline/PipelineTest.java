package com.norbevia.portal.xml.pipeline;

import static com.norbevia.portal.WebAppServer.contains;
import static com.norbevia.portal.WebAppServer.ok;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norbevia.portal.WebAppServer;

/**
 * Job J25: a pipeline spec from the class path (pipelinespecs/greeting.xml, a process of the project's own) run
 * for its target, as the dashboard runs a pipeline:// target.
 */
public class PipelineTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    private static WebAppServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new WebAppServer(folder.newFolder("site"));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void pipelineRunsForTarget() throws Exception {
        String xml = ok(server.get("/portal/dashboard?frag-producer=pipeline://greeting&frag-id=g1"), "text/xml");
        contains(xml, "<id>g1</id>", "Hello from a pipeline");
    }
}
