/*
 * Starts the embedded container once for the class, with a temporary key file and the models m1
 * and m2 set through system properties, then drives the bean through a JMX proxy. Before each test
 * both H2 databases are emptied and given one XMSCHEMA row, whose PARAMETERS parameters() then
 * overwrites to preset states. Runs are started through renew, which retries while an earlier run
 * is still ending and polls the state text until each model has ended. Stored signatures are
 * compared with sign, which computes them with the same key as the container.
 */
package de.vw.exam.server.mbean.renewsign;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ejb.embeddable.EJBContainer;
import javax.management.JMRuntimeException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs of the MXBean RenewSignature as a JMX client does, on the module deployed in the embedded container
 * and two H2 model databases.
 */
public class RenewSignatureAdminTest {

	/**
	 * Written to the key file and also used by sign, so expected and stored signatures only agree
	 * while both use this one value.
	 */
	private static final String KEY = "test-key";

	private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

	private static ObjectName name;

	private static EJBContainer container;

	private static RenewSignatureAdminMXBean admin;

	@BeforeClass
	public static void startContainer() throws Exception {
		// The key file is deleted when the JVM exits.
		final Path keyFile = Files.createTempFile("exam", ".key");
		Files.write(keyFile, KEY.getBytes(UTF_8));
		keyFile.toFile().deleteOnExit();
		// Both properties are set before the container is created; m1 and m2 are also the names of
		// the H2 databases that connect opens.
		System.setProperty("exam.models", "m1,m2");
		System.setProperty("exam.signature.keyfile", keyFile.toString());
		name = new ObjectName("de.vw.exam:name=RenewSignature");
		container = EJBContainer.createEJBContainer();
		// The tests expect the bean's failures to reach them through this proxy as
		// JMRuntimeException.
		admin = JMX.newMXBeanProxy(SERVER, name, RenewSignatureAdminMXBean.class);
	}

	@AfterClass
	public static void closeContainer() {
		// container is replaced in one test, so this closes whichever container was created last.
		container.close();
	}

	@Before
	public void clearModels() throws Exception {
		for (final String model : new String[] { "m1", "m2" }) {
			for (final String table : new String[] { "XMSCHEMA", "XMTESTCASE", "XMELEMENTVERSION", "XMSHAREDBLOB",
					"XMELMTATTACHMENT", "XMGENCODEMETA" }) {
				// The delete runs for every table in each model, so no rows carry over from an
				// earlier test.
				sql(model, "delete from " + table);
			}
			// Exactly one schema row with null PARAMETERS; parameters() updates without a where
			// clause and relies on this single row.
			sql(model, "insert into XMSCHEMA values (1, null)");
		}
	}

	@Test
	public void startSetsRunningModelsBackAndStopUnregisters() throws Exception {
		// m1 is stored as running. After the restart it must read "not running", and the bean must
		// have been unregistered in between.
		parameters("m1", "RenewSignatureState", "running");
		container.close();
		assertFalse(SERVER.isRegistered(name));
		// The new container is kept in the field so that closeContainer closes it.
		container = EJBContainer.createEJBContainer();
		assertTrue(SERVER.isRegistered(name));
		assertEquals("m1: not running", state("m1"));
	}

	@Test
	public void renewsEveryModel() throws Exception {
		sql("m1", "insert into XMTESTCASE values (1, 1, 1, '<impl/>', 'old', '<variants/>', 'old')");
		sql("m2", "insert into XMELEMENTVERSION values (7, 1, 2, '<doc/>', 'old', null, null)");
		// While the first run is still queued, a second start must fail with "already running".
		// fail throws an AssertionError, which the catch for JMRuntimeException does not swallow.
		renew(() -> {
			admin.startSignatureGeneration();
			try {
				admin.startSignatureGenerationFor("m2", false);
				fail("started a second run while the first one was queued");
			} catch (JMRuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("already running"));
			}
		}, "m1", "m2");
		assertEquals(sign("<impl/>"), value("m1", "select IMPLEMENTATIONSHA1 from XMTESTCASE"));
		assertEquals(sign("<variants/>"), value("m1", "select VARIANTSSHA1 from XMTESTCASE"));
		assertEquals(sign("<doc/>"), value("m2", "select DESCRIPTIONSHA1 from XMELEMENTVERSION"));
		// The stereo values column was inserted as null, and the expected signature is that of the
		// empty string.
		assertEquals(sign(""), value("m2", "select STEREOVALUESSHA1 from XMELEMENTVERSION"));
		assertTrue(state("m1").startsWith("m1: finished at "));
		assertTrue(state("m2").startsWith("m2: finished at "));
	}

	@Test
	public void validatingRunListsInvalidSignaturesAndLeavesTheirRows() throws Exception {
		// The implementation signature is wrong and the variants signature is correct, so exactly
		// one element fails validation.
		sql("m1", "insert into XMTESTCASE values (1, 1, 1, '<impl/>', 'forged', '<variants/>', '"
				+ sign("<variants/>") + "')");
		renew(() -> admin.startSignatureGenerationFor("m1", true), "m1");
		// Each failed element reads as id, b=, v=, table.column and reason.
		assertArrayEquals(new String[] { "1,b=1,v=1,XMTESTCASE.IMPLEMENTATION,Signature is invalid" },
				admin.getFailedElements("m1"));
		assertEquals("forged", value("m1", "select IMPLEMENTATIONSHA1 from XMTESTCASE"));
		assertTrue(state("m1").startsWith("m1: finished with failed elements at "));
	}

	@Test
	public void stateTellsEachModelWithItsDate() throws Exception {
		// With the stored state "error" and change date 0, m1 reads "finished with failed elements
		// at". m2 still has null parameters and reads "not running".
		parameters("m1", "RenewSignatureState", "error", "RenewSignatureStateChangeDate", "0");
		// The expected date is formatted in the default time zone, as the bean's text is compared
		// against it.
		final String date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(0));
		assertArrayEquals(new String[] { "m1: finished with failed elements at " + date, "m2: not running" },
				admin.getSignatureGenerationState());
	}

	@Test
	public void failedElementsAreListedSortedOnce() throws Exception {
		// "9;4;9" is listed as 4 and 9: the duplicate appears once and the ids are sorted.
		parameters("m1", "RenewSignatureFailed", "9,T.C,x;4,T.C,x;9,T.C,x");
		assertArrayEquals(new String[] { "4,T.C,x", "9,T.C,x" }, admin.getFailedElements("m1"));
	}

	@Test
	public void removesListedFailedElementsOnly() throws Exception {
		parameters("m1", "RenewSignatureFailed", "1,T.C,x;2,T.C,x;3,T.C,x;4,T.C,x");
		// Ids are removed in any order; of 1 to 4, only 3 is left.
		admin.removeFailedElement("m1", 2);
		admin.removeFailedElement("m1", 1);
		admin.removeFailedElement("m1", 4);
		assertArrayEquals(new String[] { "3,T.C,x" }, admin.getFailedElements("m1"));
		try {
			// Id 5 was never listed, so the removal must fail and name the id.
			admin.removeFailedElement("m1", 5);
			fail("removed a failed element that is not listed");
		} catch (JMRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not remove failed element: "));
			assertTrue(e.getMessage(), e.getMessage().contains("Failed element with id 5 not found!"));
		}
	}

	@Test
	public void removesAllFailedElements() throws Exception {
		parameters("m1", "RenewSignatureFailed", "1,T.C,x;2,T.C,x");
		admin.removeAllFailedElements("m1");
		assertEquals(0, admin.getFailedElements("m1").length);
	}

	@Test
	public void skipsDoneColumnsUntilReset() throws Exception {
		// The implementation column is marked done, so the run must leave its signature as "old"
		// and renew only the variants.
		parameters("m1", "RenewSignatureDone", "XMTESTCASE.IMPLEMENTATION");
		sql("m1", "insert into XMTESTCASE values (1, 1, 1, '<impl/>', 'old', '<variants/>', 'old')");
		renew(() -> admin.startSignatureGenerationFor("m1", false), "m1");
		assertEquals("old", value("m1", "select IMPLEMENTATIONSHA1 from XMTESTCASE"));
		assertEquals(sign("<variants/>"), value("m1", "select VARIANTSSHA1 from XMTESTCASE"));

		// The reset clears the done mark and the state of both models, so the next run renews the
		// implementation too.
		admin.resetAllSignatureGenerationStates();
		assertArrayEquals(new String[] { "m1: not running", "m2: not running" }, admin.getSignatureGenerationState());
		renew(() -> admin.startSignatureGenerationFor("m1", false), "m1");
		assertEquals(sign("<impl/>"), value("m1", "select IMPLEMENTATIONSHA1 from XMTESTCASE"));
	}

	@Test
	public void mergesSharedBlobsOfEqualContent() throws Exception {
		// Blobs 1 and 2 hold the same bytes, and each is referenced by one attachment and one
		// generated-code row.
		for (int id = 1; id <= 2; id++) {
			sql("m1", "insert into XMSHAREDBLOB values (?, ?, null, 'old', 4)", id, "same".getBytes(UTF_8));
			sql("m1", "insert into XMELMTATTACHMENT values (?, ?, 1)", id, id);
			sql("m1", "insert into XMGENCODEMETA values (?, ?, 'source')", id, id);
		}
		renew(() -> admin.startSignatureGenerationFor("m1", false), "m1");
		// After the run the references to blob 2 point to blob 1, and blob 1 carries the new
		// signature.
		assertEquals("1", value("m1", "select CONTENTID from XMELMTATTACHMENT where ID = 2"));
		assertEquals("1", value("m1", "select FILECONTENTID from XMGENCODEMETA where ID = 2"));
		assertEquals(sign("same"), value("m1", "select CONTENTSHA1 from XMSHAREDBLOB where ID = 1"));
	}

	@Test
	public void libModuleGetsBlobWithRenewedPythonSignatures() throws Exception {
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Builds a zip with one Python file whose first line holds a stale signature.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("lib/a.py"));
			out.write("# signature: old\nprint('a')\n".getBytes(UTF_8));
		}
		// Blob 3 is referenced by two attachments with different third-column values and by one
		// generated-code row of kind zippedLibrary.
		sql("m1", "insert into XMSHAREDBLOB values (3, ?, null, 'old', ?)", zip.toByteArray(), zip.size());
		sql("m1", "insert into XMELMTATTACHMENT values (1, 3, 3)");
		sql("m1", "insert into XMELMTATTACHMENT values (2, 3, 1)");
		sql("m1", "insert into XMGENCODEMETA values (1, 3, 'zippedLibrary')");
		renew(() -> admin.startSignatureGenerationFor("m1", false), "m1");

		final String libId = value("m1", "select CONTENTID from XMELMTATTACHMENT where ID = 1");
		// Attachment 1 and the generated-code row move to a new blob, while attachment 2 keeps
		// blob 3.
		assertNotEquals("3", libId);
		assertEquals(libId, value("m1", "select FILECONTENTID from XMGENCODEMETA where ID = 1"));
		assertEquals("3", value("m1", "select CONTENTID from XMELMTATTACHMENT where ID = 2"));
		try (Connection c = connect("m1");
				PreparedStatement ps = c.prepareStatement("select CONTENT from XMSHAREDBLOB where ID = " + libId);
				ResultSet rs = ps.executeQuery()) {
			assertTrue(rs.next());
			final ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(rs.getBytes(1)));
			assertEquals("lib/a.py", in.getNextEntry().getName());
			// The new signature line holds the HMAC of the file content that follows it.
			assertEquals("# signature: " + sign("print('a')\n") + "\nprint('a')\n", new String(in.readAllBytes(), UTF_8));
		}

		// the same blob id in a model whose other columns are done is no lib module there
		sql("m2", "insert into XMSHAREDBLOB values (3, ?, null, 'old', 5)", "plain".getBytes(UTF_8));
		// Every signature column except the shared blob one is marked done in m2.
		parameters("m2", "RenewSignatureDone", Arrays.stream(ESqlRenewSignature.values())
				.filter(s -> s != ESqlRenewSignature.SIGNATURE_SHAREDBLOB).map(ESqlRenewSignature::getName)
				.collect(Collectors.joining(";")));
		renew(() -> admin.startSignatureGenerationFor("m2", false), "m2");
		// Blob 3 has no library references in m2, so no new blob is added and the table keeps its
		// single row.
		assertEquals("1", value("m2", "select count(*) from XMSHAREDBLOB"));
	}

	@Test
	public void startWithoutSignatureKeyFails() {
		// clearProperty returns the old path, which finally restores so that later tests still
		// have a key.
		final String keyFile = System.clearProperty("exam.signature.keyfile");
		try {
			admin.startSignatureGenerationFor("m1", false);
			fail("started without a signature key");
		} catch (JMRuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not start signature generation"));
		} finally {
			System.setProperty("exam.signature.keyfile", keyFile);
		}
	}

	/**
	 * Starts a run, again while the one before is still ending, and waits until the models have finished or failed.
	 */
	private static void renew(final Runnable start, final String... models) throws InterruptedException {
		// An "already running" failure is retried every 100 ms until tries passes 50, which is 52
		// starts in all. Any other failure is rethrown at once.
		for (int tries = 0;; tries++) {
			try {
				start.run();
				break;
			} catch (JMRuntimeException e) {
				if (tries > 50 || !e.getMessage().contains("already running")) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		for (final String model : models) {
			// Each model is polled every 200 ms up to 300 times, about 60 s, until its state
			// begins with finished or failed.
			for (int tries = 0; !state(model).matches(model + ": (finished|failed).*"); tries++) {
				assertTrue("no end of the run for " + model, tries < 300);
				Thread.sleep(200);
			}
		}
	}

	private static String state(final String model) {
		// Gives the first state line that starts with the model name and a colon, or null if there
		// is none.
		return Arrays.stream(admin.getSignatureGenerationState()).filter(s -> s.startsWith(model + ": ")).findFirst()
				.orElse(null);
	}

	/**
	 * Writes the renewal parameters of the model, given as name, value, name, value ...
	 */
	private static void parameters(final String model, final String... nameValues) throws Exception {
		final StringBuilder xml = new StringBuilder("<schemaParameters>");
		for (int i = 0; i < nameValues.length; i += 2) {
			xml.append("<parameter><name>").append(nameValues[i]).append("</name><value>").append(nameValues[i + 1])
					.append("</value></parameter>");
		}
		sql(model, "update XMSCHEMA set PARAMETERS = ?", xml.append("</schemaParameters>").toString());
	}

	private static String sign(final String content) throws Exception {
		// HMAC-SHA1 gives 20 bytes, and each byte is written as two lowercase hex digits, 40
		// characters in all.
		final Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(KEY.getBytes(UTF_8), "HmacSHA1"));
		final StringBuilder hex = new StringBuilder();
		for (final byte b : mac.doFinal(content.getBytes(UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static Connection connect(final String model) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps each in-memory database after its last connection closes, so
		// every helper call can open a fresh connection.
		return DriverManager.getConnection("jdbc:h2:mem:" + model + ";DB_CLOSE_DELAY=-1");
	}

	private static void sql(final String model, final String sql, final Object... params) throws Exception {
		try (Connection c = connect(model); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				// JDBC parameter indexes start at 1.
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String value(final String model, final String sql) throws Exception {
		try (Connection c = connect(model);
				PreparedStatement ps = c.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			// The assertion fails with the SQL as its message when there is no row. Otherwise the
			// first column of the first row is returned as text, so count(*) comes back as "1".
			assertTrue(sql, rs.next());
			return rs.getString(1);
		}
	}

}
