/*
 * Tests CloudifyRepositoryStub against a temporary recipes folder by checking the JSON each call
 * returns and the effects on disk and in CLI output. Each test gets a fresh folder holding one
 * application recipe, plus a stub built over it by newStub. Some tests write more recipes and
 * rebuild the stub with other settings. Every reply passes through response, which asserts success
 * and returns the payload. Install tests then poll the output under the id "a" that install
 * reports.
 */
package com.mileren.webuistubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cloudifysource.repository.definitions.RepositoryDefinition;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloudifyRepositoryStubTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File recipes;
    private CloudifyRepositoryStub stub;

    @Before
    public void setUp() throws IOException {
        recipes = tmp.newFolder("recipes");
        write("travel/travel-application.groovy", "application { name \"travel\" }");
        stub = newStub(null);
    }

    /**
     * Sets the definition, id generator and CLI home directory before init, as every test's stub
     * is built. Passing null leaves the CLI location to other sources, such as the JSHOMEDIR
     * property used by a later test.
     */
    private CloudifyRepositoryStub newStub(String cliHomedir) {
        RepositoryDefinition definition = new RepositoryDefinition();
        definition.setRepositoryId("local");
        definition.setRepositoryName("Local recipes");
        definition.setPath(recipes.getPath());
        CloudifyRepositoryStub stub = new CloudifyRepositoryStub();
        stub.setRepositoryDefinition(definition);
        stub.setUniqueIdGenerator(new UniqueGeneratorMock());
        stub.setCliHomedir(cliHomedir);
        stub.init();
        return stub;
    }

    private void write(String path, String content) throws IOException {
        File file = new File(recipes, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fails the test unless the status is "success", then returns only the response node, which
     * can be a JSON null as it is for testRest.
     */
    private static JsonNode response(String json) throws IOException {
        JsonNode result = new ObjectMapper().readTree(json);
        assertEquals("success", result.get("status").getTextValue());
        return result.get("response");
    }

    @Test
    public void testRestAnswersSuccessWithNoResponse() throws IOException {
        assertTrue(response(stub.testRest()).isNull());
    }

    @Test
    public void listRepositoriesGivesTheDefinitionsIdAndName() throws IOException {
        JsonNode repository = response(stub.listRepositories("user")).get(0);
        assertEquals("local", repository.get("id").getTextValue());
        assertEquals("Local recipes", repository.get("label").getTextValue());
    }

    @Test
    public void browseRepositoryShowsTheFilesWithoutParents() throws IOException {
        String json = stub.browseRepository("user", "local");
        JsonNode travel = response(json).get("children").get(0);
        assertEquals("travel", travel.get("name").getTextValue());
        assertEquals("travel-application.groovy", travel.get("children").get(0).get("name").getTextValue());
        // Tree nodes hold a reference back to their parent, and this check ensures those links are
        // left out of the JSON.
        assertFalse(json.contains("parent"));
    }

    @Test
    public void readRepositoryFileGivesItsContent() throws IOException {
        JsonNode entry = response(stub.readRepositoryFile("local", "travel/travel-application.groovy"));
        assertEquals("application { name \"travel\" }", entry.get("content").getTextValue());
    }

    @Test
    public void updateRepositoryFileWritesTheContentOfTheBody() throws IOException {
        // The third argument is a JSON body, not raw text, and only its content field must reach
        // the file. The result is checked both on disk and by reading it back through the stub.
        stub.updateRepositoryFile("local", "travel/travel-application.groovy", "{\"content\":\"updated\"}", null);
        File file = new File(recipes, "travel/travel-application.groovy");
        assertEquals("updated", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JsonNode entry = response(stub.readRepositoryFile("local", "travel/travel-application.groovy"));
        assertEquals("updated", entry.get("content").getTextValue());
    }

    private String awaitInstallOutput(String expected) throws Exception {
        String output = "";
        // Polls up to 100 times, 100 ms apart, so for about ten seconds. If the text never
        // appears, the last output is returned and the caller's assertion fails.
        for (int i = 0; i < 100 && !output.contains(expected); i++) {
            Thread.sleep(100);
            output = response(stub.getInstallOutput("a")).get("rawOutput").getTextValue();
        }
        return output;
    }

    @Test
    public void installRunsTheCliFromJshomedirOnAnApplicationFolder() throws Exception {
        // The property is set only while newStub runs, so the stub must take the CLI location
        // during setup. The finally block clears it so later tests don't inherit it.
        System.setProperty("JSHOMEDIR", "stubs");
        try {
            stub = newStub(null);
        } finally {
            System.clearProperty("JSHOMEDIR");
        }
        JsonNode installed = response(stub.install("local", "travel"));
        assertEquals("a", installed.get("uniqueInstallId").getTextValue());
        assertEquals("travel", installed.get("applicationName").getTextValue());
        String folder = new File(recipes, "travel").getAbsolutePath();
        // The output must name the absolute application folder, so the folder identifier "travel"
        // has to be resolved under the recipes root.
        assertTrue(awaitInstallOutput("travel-application.groovy").contains("install-application " + folder + "\n"));
    }

    @Test
    public void installRunsTheConfiguredCliOnAServiceRecipe() throws Exception {
        write("tomcat/tomcat-service.groovy", "service { name \"tomcat\" }");
        // The CLI script path is given directly here, and a single service file is installed
        // rather than an application folder, so "default" is expected as the application name.
        stub = newStub("stubs/tools/cli/cloudify.sh");
        JsonNode installed = response(stub.install("local", "tomcat/tomcat-service.groovy"));
        assertEquals("default", installed.get("applicationName").getTextValue());
        assertTrue(awaitInstallOutput("tomcat-service.groovy").contains("install-service "));
    }

    @Test
    public void installRefusesARecipePathWithASemicolon() throws Exception {
        write("bad;name/bad-application.groovy", "");
        try {
            stub.install("local", "bad;name");
            fail("a path with ';' was installed");
        } catch (IllegalArgumentException expected) {
            // An empty installOutput shows the path was refused before any install was started or
            // recorded.
            assertTrue(stub.installOutput.isEmpty());
        }
    }
}
