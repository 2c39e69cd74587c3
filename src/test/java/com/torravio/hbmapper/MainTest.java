/*
 * Starts Main's Swing window against the database named in hbmapper.properties, using hbt_ tables
 * that createTables builds once before any test. Helpers locate components by button text, field
 * name or list model type through a depth-first search. UI actions run on the event thread through
 * invokeAndWait or edt, and modal dialogs are found by polling the open windows. Generation tests
 * compile the produced sources and compare each mapping with a flattened string of elements and
 * attributes. The preferences test clears the package's preference node before and after it runs.
 */
package com.torravio.hbmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import com.hb.mapper.map.EntityKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Drives Main's window against tables of the hbmapper database that the tests create.
 */
class MainTest
    {
        /**
         * JUnit supplies a fresh temporary folder for each test; it serves as the output folder
         * and as the chooser's selection.
         */
        @TempDir
        Path dir;

        @BeforeAll
        static void createTables() throws Exception
            {
                // Dropping first lets reruns start from the same state. hbtxcustomer matches the
                // pattern hbt_customer because '_' matches any character, and the quoted
                // "HBT_Mixed_types" keeps its case. The mixed table has one column for each type
                // branch.
                sql("DROP TABLE IF EXISTS hbt_customer, hbt_order_line, hbt_no_key, hbt_gone, hbtxcustomer, \"HBT_Mixed_types\"",
                    "CREATE TABLE hbt_customer (id serial PRIMARY KEY, first_name text)",
                    "CREATE TABLE hbt_order_line (order_id int, line_no int, qty numeric(8,2), PRIMARY KEY (order_id, line_no))",
                    "CREATE TABLE hbt_no_key (note text)",
                    "CREATE TABLE hbtxcustomer (other int PRIMARY KEY)",
                    "CREATE TABLE \"HBT_Mixed_types\" (id bigint PRIMARY KEY, flag boolean, small smallint, real_value real,"
                        + " double_value double precision, day date, at_time time, stamp timestamp, data bytea, \"Upper_Name\" varchar(9))");
            }

        @Test
        void startListsTheTables() throws Exception
            {
                Main.main(new String[0]);
                Frame frame = null;
                // Polls up to 200 times with 50 ms pauses, about 10 seconds, for the showing frame
                // with this title.
                for(int i = 0; i < 200 && frame == null; i++, Thread.sleep(50))
                    {
                        for(Frame f : Frame.getFrames())
                            {
                                if(f.isShowing() && "TorraVio HBMapper".equals(f.getTitle())) frame = f;
                            }
                    }
                List<String> names = names(available(frame));
                // containsAll is used because the database may hold tables besides these.
                assertTrue(names.containsAll(List.of("hbt_customer", "hbt_order_line")), names.toString());
                // Disposing keeps this window from lingering into later tests.
                frame.dispose();
            }

        @Test
        void browsePutsTheApprovedFolderInTheField() throws Exception
            {
                Main main = edt(Main::new);
                // invokeLater leaves this thread free to find and answer the dialog the click
                // opens.
                SwingUtilities.invokeLater(button(main, "Examinar")::doClick);
                JFileChooser chooser = dialog(JFileChooser.class);
                SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(dir.toFile()); chooser.approveSelection(); });
                assertEquals(dir.toString(), edt(field(main, "persistencePath")::getText));
                SwingUtilities.invokeLater(button(main, "Examinar")::doClick);
                JFileChooser second = dialog(JFileChooser.class);
                // Cancelling with another folder selected must leave the field's text unchanged.
                SwingUtilities.invokeAndWait(() -> { second.setSelectedFile(new File("/tmp")); second.cancelSelection(); });
                assertEquals(dir.toString(), edt(field(main, "persistencePath")::getText));
            }

        @Test
        void filterNarrowsTheListAndEmptyShowsAll() throws Exception
            {
                Main main = edt(Main::new);
                JList<?> available = available(main);
                int all = edt(available.getModel()::getSize);
                // Upper-case filter text still matches, which shows the comparison ignores case.
                filter(main, "ORDER_L");
                assertEquals(List.of("hbt_order_line"), edt(() -> names(available)));
                filter(main, "hbt_");
                // hbtxcustomer is excluded because the filter is a plain substring test, and
                // upper-case names sort first.
                assertEquals(List.of("HBT_Mixed_types", "hbt_customer", "hbt_no_key", "hbt_order_line"), edt(() -> names(available)));
                filter(main, "");
                assertEquals(all, edt(available.getModel()::getSize));
            }

        @Test
        void moveButtonsMoveEntriesBetweenTheLists() throws Exception
            {
                Main main = edt(Main::new);
                filter(main, "hbt_");
                JList<?> available = available(main);
                // The other JList is the list of chosen tables.
                JList<?> selected = find(main, JList.class, l -> l != available);
                // ">>" adds every shown table again, "<<" empties the list.
                SwingUtilities.invokeAndWait(() -> { button(main, ">>").doClick(); button(main, ">>").doClick(); });
                // Four shown tables added twice give 8, so the chosen list keeps duplicates.
                assertEquals(8, edt(selected.getModel()::getSize));
                SwingUtilities.invokeAndWait(button(main, "<<")::doClick);
                assertEquals(0, edt(selected.getModel()::getSize));
                // ">" adds the chosen table, "<" takes away one copy of the chosen one.
                SwingUtilities.invokeAndWait(() ->
                    {
                        // Index 1 of the filtered list is hbt_customer; it is added twice, then
                        // one copy at index 1 is removed.
                        available.setSelectedIndex(1);
                        button(main, ">").doClick();
                        button(main, ">").doClick();
                        selected.setSelectedIndex(1);
                        button(main, "<").doClick();
                    });
                assertEquals(List.of("hbt_customer"), edt(() -> names(selected)));
            }

        @Test
        void generateWritesClassesAndMappings() throws Exception
            {
                Main main = edt(Main::new);
                // Tables are chosen in this order; sources are then expected under java/ and
                // mappings under resources/ of the folder.
                assertEquals("Generado!", generate(main, dir, "hbt_order_line", "hbt_customer"));
                // Compiling confirms that the generated sources are valid Java.
                compile("HbtCustomer.java", "HbtOrderLine.java");
                Path xml = dir.resolve("resources/com/example/model");
                // No column "other" appears, so the columns of hbtxcustomer were not mixed in.
                assertEquals("hibernate-mapping com.example.model|class HbtCustomer hbt_customer|id id id integer"
                    + "|property firstName first_name string", mapping(xml.resolve("HbtCustomer.hbm.xml")));
                // Key-properties follow key order, and qty, as a numeric non-key column, becomes a
                // big_decimal property.
                assertEquals("hibernate-mapping com.example.model|class HbtOrderLine hbt_order_line|composite-id"
                    + "|key-property orderId order_id integer|key-property lineNo line_no integer|property qty qty big_decimal",
                    mapping(xml.resolve("HbtOrderLine.hbm.xml")));
                // A run with nothing chosen writes nothing left from the run before.
                assertEquals("Generado!", generate(main, dir.resolve("again")));
                assertTrue(Files.notExists(dir.resolve("again")));
            }

        @Test
        void generateMapsColumnTypesAndNames() throws Exception
            {
                Main main = edt(Main::new);
                assertEquals("Generado!", generate(main, dir, "HBT_Mixed_types"));
                compile("HbtMixedTypes.java");
                List<String> fields = new ArrayList<String>();
                for(String line : Files.readAllLines(dir.resolve("java/com/example/model/HbtMixedTypes.java")))
                    {
                        // Keeps field declarations only, skipping serialVersionUID.
                        if(line.startsWith("    private ") && !line.contains("static")) fields.add(line.trim());
                    }
                // Fields follow column order, with each type branch shown once.
                assertEquals(List.of("private Long id;", "private Boolean flag;", "private Short small;", "private Float realValue;",
                    "private Double doubleValue;", "private java.util.Date day;", "private java.util.Date atTime;",
                    "private java.util.Date stamp;", "private byte[] data;", "private String upperName;"), fields);
                // The column attribute keeps the quoted case Upper_Name while the field becomes
                // upperName.
                assertEquals("hibernate-mapping com.example.model|class HbtMixedTypes HBT_Mixed_types|id id id long"
                    + "|property flag flag boolean|property small small short|property realValue real_value float"
                    + "|property doubleValue double_value double|property day day date|property atTime at_time time"
                    + "|property stamp stamp timestamp|property data data binary|property upperName Upper_Name string",
                    mapping(dir.resolve("resources/com/example/model/HbtMixedTypes.hbm.xml")));
            }

        @Test
        void tableKeyIsFoundAfterASetterChangesIt()
            {
                EntityKey key = new EntityKey("hbt_a", "HbtA", "com.example.model");
                // The hash is computed before the change, and the set is built after it, so
                // equality and hashing must both follow the new table name.
                key.hashCode();
                key.setTname("hbt_b");
                assertTrue(new HashSet<EntityKey>(List.of(key)).contains(new EntityKey("hbt_b", "HbtA", "com.example.model")));
            }

        @Test
        void generateNamesTheTableItCannotMap() throws Exception
            {
                // The table exists when the window lists it, but is dropped before generation, so
                // no columns are found.
                sql("CREATE TABLE hbt_gone (id int PRIMARY KEY)");
                Main main = edt(Main::new);
                sql("DROP TABLE hbt_gone");
                assertEquals("Error al generar: La tabla hbt_gone no existe", generate(main, dir, "hbt_gone"));
                // hbt_no_key has columns but no primary key, which gives the second message.
                assertEquals("Error al generar: La tabla hbt_no_key no tiene clave primaria", generate(main, dir, "hbt_no_key"));
            }

        @Test
        void closingSavesTheFieldsForTheNextStart() throws Exception
            {
                // Clearing the node makes the window show its defaults, checked on the next line.
                Preferences.userNodeForPackage(Main.class).clear();
                Main first = edt(Main::new);
                assertEquals(List.of("com.torravio.hb.persistence", ""), edt(() -> texts(first)));
                SwingUtilities.invokeAndWait(() ->
                    {
                        field(first, "package").setText("com.example.saved");
                        field(first, "persistencePath").setText(dir.toString());
                        // Calling the listeners directly runs the closing handler without showing
                        // or closing a real window.
                        for(WindowListener listener : first.getWindowListeners())
                            {
                                listener.windowClosing(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
                            }
                    });
                // The new window reads the saved texts; the node is cleared afterwards so other
                // runs start from the defaults.
                assertEquals(List.of("com.example.saved", dir.toString()), edt(() -> texts(new Main())));
                Preferences.userNodeForPackage(Main.class).clear();
            }

        private static List<String> texts(Main main)
            {
                return List.of(field(main, "package").getText(), field(main, "persistencePath").getText());
            }

        /**
         * Chooses the tables with the filter and ">", sets the package and the folder, presses
         * "Generar" and returns the text of the message dialog, closing it.
         */
        private static String generate(Main main, Path folder, String... tables) throws Exception
            {
                // "<<" first removes tables chosen by an earlier call.
                SwingUtilities.invokeAndWait(button(main, "<<")::doClick);
                for(String table : tables)
                    {
                        // Filtering by the exact name makes indexOf find the table in the shown
                        // list.
                        filter(main, table);
                        JList<?> available = available(main);
                        SwingUtilities.invokeAndWait(() ->
                            {
                                available.setSelectedIndex(names(available).indexOf(table));
                                button(main, ">").doClick();
                            });
                    }
                SwingUtilities.invokeAndWait(() ->
                    {
                        field(main, "package").setText("com.example.model");
                        field(main, "persistencePath").setText(folder.toString());
                    });
                // invokeLater is used because the message dialog blocks the click until it closes.
                SwingUtilities.invokeLater(button(main, "Generar")::doClick);
                JOptionPane pane = dialog(JOptionPane.class);
                // Disposing the dialog's window closes it; its message text is then returned.
                return edt(() -> { SwingUtilities.getWindowAncestor(pane).dispose(); return String.valueOf(pane.getMessage()); });
            }

        private static void filter(Main main, String text) throws Exception
            {
                SwingUtilities.invokeAndWait(() ->
                    {
                        // The filter field is the only text field with no name.
                        field(main, null).setText(text);
                        button(main, "Filtrar...").doClick();
                    });
            }

        /** Waits for a shown dialog that holds a component of the type. */
        private static <T extends Component> T dialog(Class<T> type) throws Exception
            {
                // The wait is 200 tries 50 ms apart, about 10 seconds, before failing.
                for(int i = 0; i < 200; i++, Thread.sleep(50))
                    {
                        for(Window window : Window.getWindows())
                            {
                                // Only showing JDialogs are searched, and any component of the
                                // type counts.
                                T found = window instanceof JDialog && window.isShowing() ? find((JDialog) window, type, c -> true) : null;
                                if(found != null) return found;
                            }
                    }
                throw new AssertionError("no dialog with " + type.getSimpleName());
            }

        private static JButton button(Container root, String text)
            {
                return find(root, JButton.class, b -> text.equals(b.getText()));
            }

        private static JTextField field(Container root, String name)
            {
                // A null name matches a field whose name is null.
                return find(root, JTextField.class, f -> name == null ? f.getName() == null : name.equals(f.getName()));
            }

        private static JList<?> available(Container root)
            {
                // The list of available tables is told apart by its model class.
                return find(root, JList.class, l -> l.getModel() instanceof AvailableTablesListModel);
            }

        private static List<String> names(JList<?> list)
            {
                ListModel<?> model = list.getModel();
                List<String> names = new ArrayList<String>();
                // An Entity's toString is its table name.
                for(int i = 0; i < model.getSize(); i++) names.add(model.getElementAt(i).toString());
                return names;
            }

        @SuppressWarnings("unchecked")
        private static <T extends Component> T find(Container root, Class<? super T> type, Predicate<T> test)
            {
                // Depth-first search tests each child before its descendants and returns the first
                // match.
                for(Component child : root.getComponents())
                    {
                        if(type.isInstance(child) && test.test((T) child)) return (T) child;
                        T found = child instanceof Container ? find((Container) child, type, test) : null;
                        if(found != null) return found;
                    }
                return null;
            }

        private static <T> T edt(Callable<T> task) throws Exception
            {
                FutureTask<T> future = new FutureTask<T>(task);
                SwingUtilities.invokeLater(future);
                // Waits up to 20 seconds; an exception in the task arrives wrapped in an
                // ExecutionException, and a timeout throws TimeoutException.
                return future.get(20, TimeUnit.SECONDS);
            }

        private void compile(String... files)
            {
                // The sources compile together into classes under the temporary folder.
                List<String> args = new ArrayList<String>(List.of("-d", dir.resolve("classes").toString()));
                for(String file : files) args.add(dir.resolve("java/com/example/model/" + file).toString());
                // javac returns 0 on success; null streams mean the standard input, output and
                // error.
                assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
            }

        /** The mapping's elements in order, each with its attribute values, with the external DTD not loaded. */
        private static String mapping(Path file) throws Exception
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Turning this off stops the parser from fetching the DTD named in the DOCTYPE.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // "*" returns every element in document order.
                NodeList elements = factory.newDocumentBuilder().parse(file.toFile()).getElementsByTagName("*");
                List<String> result = new ArrayList<String>();
                for(int i = 0; i < elements.getLength(); i++)
                    {
                        Element element = (Element) elements.item(i);
                        String text = element.getTagName();
                        // Attributes appear in this list's order, so an id element reads "id id id
                        // integer": tag, name, column, type.
                        for(String name : List.of("name", "package", "column", "table", "type"))
                            {
                                if(element.hasAttribute(name)) text += " " + element.getAttribute(name);
                            }
                        result.add(text);
                    }
                return String.join("|", result);
            }

        private static void sql(String... statements) throws Exception
            {
                Properties properties = new Properties();
                try(InputStream in = MainTest.class.getResourceAsStream("/hbmapper.properties"))
                    {
                        properties.load(in);
                    }
                try(Connection connection = DriverManager.getConnection(properties.getProperty("url"),
                        properties.getProperty("user"), properties.getProperty("password"));
                    Statement statement = connection.createStatement())
                    {
                        // Statements run in the given order on one statement, and the connection
                        // closes afterwards.
                        for(String sql : statements) statement.execute(sql);
                    }
            }
    }
