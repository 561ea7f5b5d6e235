/*
 * Runs Main end to end against a POS database, an ERP database and a message broker. Helpers
 * insert rows through ConMan connections, Main runs either in this JVM or in a child JVM, and the
 * queue is drained to see what was sent. setUp seeds a person, a cash session, a 10% tax and a
 * product priced 5500, and every ticket builds on these. Child runs get a working directory whose
 * properties files point a database or the broker elsewhere, so failures show in the exit code and
 * output.
 */
package belnonix.com.main;

import belnonix.com.utilities.ConMan;
import belnonix.com.utilities.Property;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Needs the services of services.sh; every row it writes is dated 2001-03-05 or named test-*, and removed again.
public class MainTest {

    /**
     * A Java properties document converted to bytes in the database; every ticket line stores it
     * in its last column.
     */
    private static final String ATTRIBUTES = "convert_to('<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
            + "<properties><entry key=\"unidadId\">100</entry></properties>', 'UTF8')";

    @Before
    public void setUp() throws Exception {
        // Cleans up first, so rows left by an aborted earlier run cannot collide with the inserts
        // below.
        tearDown();
        // Drains the queue so that later size checks count only messages sent during this test.
        receiveAll();
        pos("insert into people values ('test-p1', 'Siti')",
            "insert into closedcash values ('test-m1', 'POS1', 1, '2001-03-05 07:00', '2001-03-05 22:00')",
            "insert into taxes values ('test-t10', 'PPN 10%', 'test-tc10', '2000-01-01', 0.1)",
            "insert into products values ('test-pr1', 'Teh Botol', 5500, 'test-cat1', 'test-tc10')");
    }

    @After
    public void tearDown() throws SQLException {
        // POS rows are matched by the test- prefix in whichever column holds the id; the
        // closedcash row is matched on money, the column that holds test-m1.
        pos("delete from people where id like 'test-%'", "delete from closedcash where money like 'test-%'",
            "delete from receipts where id like 'test-%'", "delete from tickets where id like 'test-%'",
            "delete from taxes where id like 'test-%'", "delete from products where id like 'test-%'",
            "delete from ticketlines where ticket like 'test-%'", "delete from taxlines where receipt like 'test-%'",
            "delete from payments where receipt like 'test-%'");
        // ERP rows carry no test prefix, so they are removed by the test date, which also removes
        // orders that Main created for that date.
        erp("delete from adempiere.c_order where dateordered::date = '2001-03-05'",
            "delete from adempiere.c_payment where dateacct = '2001-03-05'");
    }

    @Test
    public void sendsTheTicketsTheErpLacksAndCorrectsTodaysPaymentDates() throws Exception {
        ticket(90101, "cash", 1);
        ticket(90102, "magcard", 2);
        ticket(90103, "paperin", 3);
        ticket(90104, "cash", 1);
        pos("delete from taxlines where receipt = 'test-90104'"); // its XML fails to build, so it is not sent
        // An order keyed POS1_90101_1_na_ plus the person's name marks 90101 as already in the
        // ERP. The two payments share the test account date and differ in their second value.
        erp("insert into adempiere.c_order values ('POS1_90101_1_na_Siti', '2001-03-05 09:00')",
            "insert into adempiere.c_payment values (1000050, 1000000, current_date, '2001-03-05'),"
            + " (1000050, 999, current_date, '2001-03-05')");

        Main.main(new String[]{"2001-03-05", "2001-03-05"});

        List<String> sent = receiveAll();
        // Four tickets, less 90101 already in the ERP and 90104 without tax lines, leave two.
        assertEquals(2, sent.size());
        String xml = sent.get(0);
        assertTrue(xml, xml.contains("<m_iTicketId>90103_1_na_Siti</m_iTicketId>"));
        // 3 units at 5500 including 10% tax give a price of 5000, a subValue of 5000 * 3 = 15000,
        // a tax of 500 per unit and a total of 16500.
        assertTrue(xml, xml.contains(" multiply=\"3.0\" price=\"5000.00\" priceTax=\"5500.00\""));
        assertTrue(xml, xml.contains(" subValue=\"15000.00\" tax=\"500.00\" taxRate=\"0.1\" m_iLine=\"0\""));
        assertTrue(xml, xml.contains("<total>16500.00</total><totalPaid>16500.00</totalPaid>"));
        // paperin maps to payment id 1000012 named Voucher.
        assertTrue(xml, xml.contains("<payment id=\"1000012\" notes=\"\" total=\"16500.00\" name=\"Voucher\"/>"));
        xml = sent.get(1);
        assertTrue(xml, xml.contains("<m_iTicketId>90102_1_na_Siti</m_iTicketId>"));
        // magcard maps to 1000011, with the card type taken from the payment row; 2 units give
        // 11000.
        assertTrue(xml, xml.contains("<payment id=\"1000011\" notes=\"\" total=\"11000.00\" credit-card-type=\"VISA\""));

        // Reads back the two seeded payments ordered by ad_org_id. The first is expected to keep
        // differing dates, and the second to have them made equal by the run.
        try (Statement st = new ConMan().logOn().createStatement();
             ResultSet rs = st.executeQuery("select ad_org_id, datetrx = dateacct as corrected"
                     + " from adempiere.c_payment where dateacct = '2001-03-05' order by ad_org_id")) {
            assertTrue(rs.next());
            assertFalse(rs.getBoolean("corrected"));
            assertTrue(rs.next());
            assertTrue(rs.getBoolean("corrected"));
        }
    }

    @Test
    public void createXmlSumsEveryLineAndPaymentOfEachKind() throws Exception {
        ticket(90201, "magcard", 1);
        pos("insert into ticketlines values ('test-90201', 1, 'test-pr1', 2, 5500, " + ATTRIBUTES + "),"
            + " ('test-90201', 2, 'test-pr1', 0.5, 5500, " + ATTRIBUTES + ")",
            "insert into payments values ('test-90201', 'paperin', null, null, null, 1000, 0),"
            + " ('test-90201', 'paperin-kantor', null, null, null, 2000, 0),"
            + " ('test-90201', 'cash', null, null, null, 10750, 0)",
            "update people set name = 'Siti & \"Ani\"' where id = 'test-p1'",
            "update products set name = 'Teh <Botol>' where id = 'test-pr1'");

        String xml = new Main().createXML("90201");

        assertTrue(xml, xml.contains("<articlesCount>3.5</articlesCount>"));
        assertTrue(xml, xml.contains("<total>19250.00</total><totalPaid>19250.00</totalPaid>"));
        assertTrue(xml, xml.contains(" m_iLine=\"2\""));
        // Each payment kind keeps its own entry: magcard 1000011, paperin 1000012, paperin-kantor
        // 1000013 and cash 1000010.
        assertTrue(xml, xml.contains("<payment id=\"1000011\" notes=\"\" total=\"5500.00\" credit-card-type=\"VISA\""));
        assertTrue(xml, xml.contains("<payment id=\"1000012\" notes=\"\" total=\"1000.00\" name=\"Voucher\"/>"));
        assertTrue(xml, xml.contains("<payment id=\"1000013\" notes=\"\" total=\"2000.00\" name=\"Voucher\"/>"));
        assertTrue(xml, xml.contains("<payment id=\"1000010\" notes=\"\" total=\"10750.00\" name=\"cash\"/>"));
        // Parsing fails if any character was left unescaped, and the text read back must equal the
        // stored names exactly.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals("Siti & \"Ani\"", document.getElementsByTagName("waiter-login").item(0).getTextContent());
        // Every line uses test-pr1, so any line element carries the renamed product.
        assertEquals("Teh <Botol>", ((Element) document.getElementsByTagName("m_aLine").item(2)).getAttribute("productName"));

        Thread.sleep(500); // createXML let its smartPOS connection go
        // Counts JDBC sessions on smartpos other than this one. pos() has already logged off, so
        // any session left would belong to createXML, provided nothing else is connected.
        try (java.sql.Connection conn = new ConMan(1).logOn(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from pg_stat_activity where datname = 'smartpos'"
                     + " and application_name like 'PostgreSQL JDBC%' and pid <> pg_backend_pid()")) {
            assertTrue(rs.next());
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void aFailedErpQueryOrSendEndsTheRunWithExitOneAndSendsNoDuplicates() throws Exception {
        // 90301 is already in the ERP and 90302 is not, so a run that went on past a failure would
        // queue 90302.
        ticket(90301, "cash", 1);
        ticket(90302, "cash", 1);
        erp("insert into adempiere.c_order values ('POS1_90301_1_na_Siti', '2001-03-05 09:00')");

        // The copied settings put the POS database in place of the ERP one in the JDBC URL.
        String out = run(settings("5432/smarterp2", "5432/smartpos"), "2001-03-05", "2001-03-05"); // no ERP tables there
        assertTrue(out, out.startsWith("1:"));
        // Nothing reached the queue, so the failed ERP query stopped the run before any ticket was
        // sent.
        assertEquals(0, receiveAll().size());

        // Keeps the databases but moves the broker to port 1, so the first send fails and MQClient
        // throws.
        out = run(settings("tcp://localhost:61616", "tcp://localhost:1"), "2001-03-05", "2001-03-05"); // no broker there
        // The exit code is read from the child process, which is why these runs cannot happen
        // inside this JVM.
        assertTrue(out, out.startsWith("1:"));
    }

    @Test
    public void aDateThatDoesNotParsePrintsTheFormatAndExitsOne() throws Exception {
        // The slash form fails the strict parse; the current directory holds the real settings.
        String out = run(new File("."), "2001/03/05", "2001-03-05");
        assertTrue(out, out.startsWith("1:"));
        assertTrue(out, out.contains("Format salah silahkan gunakan format yyyy-MM-dd"));
    }

    // runs Main in its own JVM in the directory; its exit code, a colon, and its output
    private static String run(File directory, String... args) throws Exception {
        // Reuses this JVM's java binary and classpath so that the child finds Main and its
        // libraries.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
        // stall the child. The directory decides which properties files Property reads.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // A failed run gives 1, a colon, then its log.
        return process.waitFor() + ":" + out;
    }

    // a working directory with the repo's settings files, one text in them changed
    private static File settings(String from, String to) throws Exception {
        Path directory = Files.createTempDirectory("belnonix");
        for (String name : new String[]{"config.properties", "jdbc.properties"}) {
            // The originals are read relative to the test's working directory. replace changes
            // every occurrence, and if the text is absent the copies equal the originals.
            Files.writeString(directory.resolve(name), Files.readString(Path.of(name)).replace(from, to));
        }
        return directory.toFile();
    }

    // a POS ticket of one line of test-pr1, paid in full with one payment of the given kind
    private static void ticket(int ticketId, String payment, double units) throws SQLException {
        // The quoted id, such as 'test-90101', is the key in all five tables.
        String id = "'test-" + ticketId + "'";
        // Amounts scale with units: for 2 units the tax line holds 10000.0 and 1000.0 and the
        // payment 11000.0. VISA is set on every payment but checked only for magcard.
        pos("insert into receipts values (" + id + ", 'test-m1', '2001-03-05 10:00')",
            "insert into tickets values (" + id + ", 0, " + ticketId + ", 'test-p1')",
            "insert into ticketlines values (" + id + ", 0, 'test-pr1', " + units + ", 5500, " + ATTRIBUTES + ")",
            "insert into taxlines values (" + id + ", 'test-t10', " + 5000 * units + ", " + 500 * units + ")",
            "insert into payments values (" + id + ", '" + payment + "', 'VISA', null, null, " + 5500 * units + ", 0)");
    }

    private static void pos(String... sqls) throws SQLException {
        // ConMan(1) is the connection used for the POS tables.
        execute(new ConMan(1), sqls);
    }

    private static void erp(String... sqls) throws SQLException {
        // The no-argument ConMan is the connection used for the adempiere tables.
        execute(new ConMan(), sqls);
    }

    /**
     * All statements run on one Statement, so the first failure skips the rest, and logOff runs
     * either way.
     */
    private static void execute(ConMan conMan, String... sqls) throws SQLException {
        try (Statement st = conMan.logOn().createStatement()) {
            for (String sql : sqls) {
                st.executeUpdate(sql);
            }
        } finally {
            conMan.logOff();
        }
    }

    // takes every message off the ERP's queue
    private static List<String> receiveAll() throws JMSException {
        // Connects without credentials, unlike MQClient, and reads the broker and queue from
        // config.properties in the working directory.
        Connection connection = new ActiveMQConnectionFactory(Property.getProperty("jms.url.out")).createConnection();
        try {
            connection.start();
            // AUTO_ACKNOWLEDGE removes each message from the queue as it is received.
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue(Property.getProperty("jms.outqueue")));
            List<String> texts = new ArrayList<>();
            // Each receive waits up to 2000 ms, and the first timeout returns null and ends the
            // loop, so every drain takes at least two seconds.
            for (Message message = consumer.receive(2000); message != null; message = consumer.receive(2000)) {
                // Assumes text messages; any other type throws ClassCastException.
                texts.add(((TextMessage) message).getText());
            }
            return texts;
        } finally {
            // Closing the connection also closes its session and consumer.
            connection.close();
        }
    }
}
