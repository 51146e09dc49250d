import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.mileren.webuicommons.CloudifyRestClient;
import com.mileren.webuistubs.CloudifyRepositoryStub;
import com.mileren.webuistubs.UniqueGeneratorImpl;
import org.cloudifysource.repository.definitions.RepositoryDefinition;

/**
 * Does the host's part: sets up CloudifyRepositoryStub over the recipes folder given as argument, then makes
 * the calls read from standard input, one a line: a CloudifyRestClient method name and its arguments,
 * separated by tabs. It prints the JSON that each call returns.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File recipes = new File(args[0]);
        RepositoryDefinition definition = new RepositoryDefinition();
        definition.setRepositoryId(recipes.getName());
        definition.setRepositoryName(recipes.getName());
        definition.setPath(recipes.getPath());
        CloudifyRepositoryStub stub = new CloudifyRepositoryStub();
        stub.setRepositoryDefinition(definition);
        stub.setUniqueIdGenerator(new UniqueGeneratorImpl());
        stub.init();
        CloudifyRestClient client = stub;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] call = line.split("\t", -1);
            Object[] arguments = Arrays.copyOfRange(call, 1, call.length);
            for (Method method : CloudifyRestClient.class.getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterTypes().length == arguments.length) {
                    try {
                        System.out.println(method.invoke(client, arguments));
                    } catch (InvocationTargetException e) {
                        System.err.println(line + ": " + e.getCause());
                    }
                }
            }
        }
    }
}
