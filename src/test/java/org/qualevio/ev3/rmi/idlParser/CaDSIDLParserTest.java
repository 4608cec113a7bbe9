/*
 * Runs the IDL compiler in its own JVM on copies of the project's IDL files in a temp folder,
 * compiles the sources it writes with javac and loads them through a class loader whose search
 * starts at the written classes. A name server runs on a free port in a daemon thread. Each test
 * binds a written skeleton around a dynamic proxy, resolves the object at the name server by hand
 * and calls the written stub by reflection, as the classes are not known at compile time. One test
 * feeds a minimal hand-written IDL to check a String parameter.
 */
package org.qualevio.ev3.rmi.idlParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.qualevio.ev3.rmi.nameServer.CaDSNameServer;

/**
 * Runs the IDL compiler on the project's IDL files in a temp folder, compiles what it writes and
 * calls a written stub through a written skeleton bound at a name server.
 */
public class CaDSIDLParserTest {

	/**
	 * Package prefix of all written classes; interface, stub and skeleton sit in subpackages below
	 * it.
	 */
	private static final String GENERATED = "org.qualevio.ev3.rmi.generated.";
	/**
	 * Shared by the child JVM, javac and the class loader, so all three see the same libraries.
	 */
	private static final String CLASS_PATH = System.getProperty("java.class.path");

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static ClassLoader loader;
	private static int nameServerPort;

	@BeforeClass
	public static void generateCompileAndStartNameServer() throws Exception {
		Path root = temp.getRoot().toPath();
		// The parser runs with root as its working directory, so its inputs must lie there.
		Files.copy(Paths.get("IDL-root.json"), root.resolve("IDL-root.json"));
		copyFolder("IDL", root);
		List<String> sources = runParser(root);
		// Twelve sources means four IDL files at three sources each.
		assertEquals("an interface, a stub and a skeleton per IDL file", 12, sources.size());
		Path classes = Files.createDirectory(root.resolve("classes"));
		assertEquals(0, compile(classes, sources));

		// not below the test's loader, so the written classes win over the first commit's of the same names
		List<URL> urls = new ArrayList<URL>();
		// URLClassLoader searches its URLs in order, so the written classes folder goes first.
		urls.add(classes.toUri().toURL());
		for (String entry : CLASS_PATH.split(File.pathSeparator)) {
			urls.add(new File(entry).toURI().toURL());
		}
		loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());

		// Binding port 0 gets a free port from the system; closing it lets the name server bind
		// the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			nameServerPort = free.getLocalPort();
		}
		Thread nameServer = new Thread(() -> {
			try {
				new CaDSNameServer(nameServerPort).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		// As a daemon the server thread does not keep the JVM alive after the tests.
		nameServer.setDaemon(true);
		nameServer.start();
	}

	@Test
	public void getterAnswersThroughWrittenStubAndSkeleton() throws Exception {
		// The handler answers 1 to any call, so the getter's result shows the value travelled from
		// skeleton to stub.
		Object stub = bindAndResolve("IDLCaDSEV3RMIUltraSonic", (proxy, method, args) -> 1);

		assertEquals(1, stub.getClass().getMethod("isUltraSonicOccupied").invoke(stub));
	}

	@Test
	public void voidCallGetsNoAnswerAndHandsParametersInOrder() throws Exception {
		BlockingQueue<Object[]> calls = new ArrayBlockingQueue<Object[]>(1);
		Object stub = bindAndResolve("IDLCaDSEV3RMIMoveHorizontal", (proxy, method, args) -> {
			calls.add(args);
			return 7;
		});

		// The handler returns 7, yet the void call yields -1 at the stub; the queue then must hold
		// the boxed arguments 3 and 42 in their order, waiting up to five seconds for them.
		assertEquals(-1, stub.getClass().getMethod("moveHorizontalToPercent", int.class, int.class).invoke(stub, 3, 42));
		assertArrayEquals(new Object[] { 3, 42 }, calls.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void parameterOfOtherTypeKeepsItsType() throws Exception {
		Path root = temp.newFolder().toPath();
		// A one-function IDL with an int then a String parameter, returning int.
		Files.writeString(root.resolve("IDL-root.json"), "{\"IDL_0\": \"IDLText.json\"}");
		Files.writeString(root.resolve("IDLText.json"), "{\"ObjectName\": \"IDLText\", \"Function_0\": \"show\","
				+ " \"Parameter_Function_0\": [{\"position\": 0, \"type\": \"int\", \"name\": \"id\"},"
				+ " {\"position\": 1, \"type\": \"String\", \"name\": \"text\"}], \"Return_Value_Function_0\": \"int\"}");
		List<String> sources = runParser(root);

		assertEquals(0, compile(Files.createDirectory(root.resolve("classes")), sources));
		String skeleton = Files.readString(root.resolve("src/main/java/org/qualevio/ev3/rmi/generated/cadSRMISkeleton/IDLTextSkeleton.java"));
		// The skeleton must declare the second parameter as a String local, not as an int.
		assertTrue(skeleton.contains("String text = "));
	}

	/**
	 * Copies only the direct entries of dir; Files.copy on a subfolder would create it empty.
	 */
	private static void copyFolder(String dir, Path root) throws IOException {
		Files.createDirectories(root.resolve(dir));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir))) {
			for (Path file : files) {
				Files.copy(file, root.resolve(dir).resolve(file.getFileName().toString()));
			}
		}
	}

	/** Runs the IDL compiler with the project's templates in root and returns the sources it writes */
	private static List<String> runParser(Path root) throws Exception {
		copyFolder("IDL_Generator_Plain_Texts", root);
		// The output package folder is created before the run, so the parser only writes files
		// into it.
		Files.createDirectories(root.resolve("src/main/java/org/qualevio/ev3/rmi/generated"));

		// the output goes to a file: a child writing to the inherited stdout corrupts surefire's channel
		File log = root.resolve("parser.log").toFile();
		// The child's relative paths resolve inside root because of directory(root).
		Process parser = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", CLASS_PATH, CaDSIDLParser.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// waitFor is false if the parser still runs after 30 seconds; only then is exitValue read.
		assertTrue(parser.waitFor(30, TimeUnit.SECONDS));
		assertEquals("see " + log, 0, parser.exitValue());

		try (Stream<Path> files = Files.walk(root.resolve("src"))) {
			return files.filter(f -> f.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
		}
	}

	/**
	 * With null streams javac uses the standard ones; it returns 0 when every source compiles.
	 */
	private static int compile(Path classes, List<String> sources) {
		List<String> args = new ArrayList<String>(List.of("-d", classes.toString(), "-cp", CLASS_PATH));
		args.addAll(sources);
		return ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
	}

	/**
	 * Starts the written skeleton of the object around the handler, binds it under service
	 * "robot" and builds the written stub from the name server's resolve reply.
	 */
	private static Object bindAndResolve(String objectName, InvocationHandler impl) throws Exception {
		Class<?> iface = loader.loadClass(GENERATED + "cadSRMIInterface.I" + objectName);
		Class<?> skeletonClass = loader.loadClass(GENERATED + "cadSRMISkeleton." + objectName + "Skeleton");
		// The proxy routes every interface call of the skeleton to impl.
		Object skeleton = skeletonClass.getConstructor(iface)
				.newInstance(Proxy.newProxyInstance(loader, new Class<?>[] { iface }, impl));
		// The name server then holds the object as objectName_robot, the name resolved below.
		skeletonClass.getMethod("rebind", String.class, String.class, int.class).invoke(skeleton, "robot", "localhost",
				nameServerPort);
		((Runnable) skeleton).run();

		String reply;
		try (Socket socket = new Socket("localhost", nameServerPort)) {
			new PrintWriter(socket.getOutputStream(), true)
					.println("{\"Type\":\"resolve\",\"ObjectName\":\"" + objectName + "_robot\"}");
			reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
		}
		// the stub takes the JSONObject class of its own loader
		Class<?> jsonParser = loader.loadClass("org.json.simple.parser.JSONParser");
		// JSON is parsed with the loader's own JSONParser so the result has the class the stub's
		// constructor expects.
		Object config = jsonParser.getMethod("parse", String.class).invoke(jsonParser.getConstructor().newInstance(), reply);
		// The stub's first constructor is the one taking the resolve reply.
		return loader.loadClass(GENERATED + "cadSRMIStub." + objectName + "Stub").getConstructors()[0].newInstance(config);
	}
}
