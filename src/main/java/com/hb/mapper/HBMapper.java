/*
 * Generates, for each table queued with addTable, a Java bean source file and a Hibernate mapping
 * XML file from the JDBC metadata of the database configured in hbmapper.properties. The three
 * setters give the output folders, and addTable records one entity per table. process then opens
 * one connection and, for each queued entity in insertion order, reads its columns and primary key
 * and writes both files. getTables uses the same connection setup to list every table for
 * choosing. connect reads the properties file again on each call, so every getTables or process
 * call opens its own connection.
 */
package com.hb.mapper;

import com.hb.mapper.map.Entity;
import com.hb.mapper.map.EntityKey;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads the tables of the database named in hbmapper.properties and writes, for each table added,
 * a Java class and a Hibernate 3 mapping.
 */
public class HBMapper {
    /**
     * LinkedHashMap keeps insertion order, so process writes tables in the order they were added,
     * and put replaces an entry whose key is equal.
     */
    private Map<EntityKey, Entity> tables = new LinkedHashMap<EntityKey, Entity>();
    /**
     * Concatenated with no separator added in front of sourcePath or xmlPath and the package
     * folders, so any slash must already be part of these values.
     */
    private String path;
    private String sourcePath;
    private String xmlPath;

    public HBMapper() {
    }

    public void setPath(String pPath) {
        path=pPath;
    }

    public void setSourcePath(String pSourcePath) {
        sourcePath=pSourcePath;
    }

    public void setXmlPath(String pXmlPath) {
        xmlPath=pXmlPath;
    }

    /**
     * Drops the tables added before.
     */
    public void clear() {
        tables.clear();
    }

    /**
     * Adds a table to generate. A table added twice with the same package is written once.
     */
    public void addTable(String pTname, String pPac) {
        // The key holds the table name, the class name derived from it and the package.
        Entity entity = entity(pTname, pPac);
        tables.put(entity.getPk(), entity);
    }

    /**
     * The database's tables, sorted by name, with no package.
     */
    public List<Entity> getTables() throws SQLException, IOException {
        List<Entity> result = new ArrayList<Entity>();
        try (Connection connection = connect()) {
            // Null catalog and schema patterns search all of them, "%" matches every name, and the
            // type filter "TABLE" excludes views.
            ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[] {"TABLE"});
            while (rs.next()) {
                // The package is null because these entries only supply names for choosing.
                result.add(entity(rs.getString("TABLE_NAME"), null));
            }
        }
        // Plain String order places upper-case names first, so "HBT_Mixed_types" sorts before
        // "hbt_customer".
        result.sort(Comparator.comparing(Entity::toString));
        return result;
    }

    /**
     * Writes the class and the mapping of each table added, under path + sourcePath and
     * path + xmlPath, in the folders of its package.
     */
    public void process() throws SQLException, IOException {
        // One connection serves all tables and is closed even when one throws; tables written
        // before the failure stay on disk, and later ones are skipped.
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            for (Entity entity : tables.values()) {
                process(meta, entity.getPk());
            }
        }
    }

    private void process(DatabaseMetaData meta, EntityKey key) throws SQLException, IOException {
        String tname = key.getTname();
        // column name -> field name, Java type, Hibernate type, in column order
        Map<String, String[]> columns = new LinkedHashMap<String, String[]>();
        // The null column pattern returns every column.
        ResultSet rs = meta.getColumns(null, null, tname, null);
        while (rs.next()) {
            // The name is a pattern in which '_' matches any character.
            if (tname.equals(rs.getString("TABLE_NAME"))) {
                // The field name is the class-style name with a lower-case first letter:
                // first_name gives FirstName, then firstName.
                String field = className(rs.getString("COLUMN_NAME"));
                String[] types = types(rs.getInt("DATA_TYPE"));
                // The array order is field name, Java type, Hibernate type; attributes and the
                // generated code index it as 0, 1 and 2.
                columns.put(rs.getString("COLUMN_NAME"), new String[] {
                    Character.toLowerCase(field.charAt(0)) + field.substring(1), types[0], types[1]});
            }
        }
        // No exact name match, for example a table dropped after it was listed, leaves this map
        // empty.
        if (columns.isEmpty()) {
            throw new SQLException("La tabla " + tname + " no existe");
        }
        // Sorted by KEY_SEQ, so key-property elements follow the key's column order rather than
        // the order the metadata rows arrive in.
        Map<Short, String> keys = new TreeMap<Short, String>();
        rs = meta.getPrimaryKeys(null, null, tname);
        while (rs.next()) {
            keys.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
        if (keys.isEmpty()) {
            throw new SQLException("La tabla " + tname + " no tiene clave primaria");
        }

        String entity = key.getEntity();
        StringBuilder fields = new StringBuilder();
        StringBuilder methods = new StringBuilder();
        StringBuilder properties = new StringBuilder();
        // Every column, key columns included, gets a field, a getter and a setter; only non-key
        // columns become property elements.
        for (Map.Entry<String, String[]> column : columns.entrySet()) {
            String[] c = column.getValue();
            String name = className(column.getKey());
            fields.append("    private " + c[1] + " " + c[0] + ";\n");
            // Accessor names keep the capital first letter: first_name gives getFirstName, and
            // setFirstName with parameter pFirstName.
            methods.append("\n    public " + c[1] + " get" + name + "() {\n        return " + c[0] + ";\n    }\n\n"
                + "    public void set" + name + "(" + c[1] + " p" + name + ") {\n        " + c[0] + "=p" + name + ";\n    }\n");
            // The key map's values are column names, so this checks membership by name.
            if (!keys.containsValue(column.getKey())) {
                properties.append("        <property" + attributes(column.getKey(), c));
            }
        }
        String id;
        // One key column gives an id element; two or more give a composite-id, e.g. hbt_order_line
        // with order_id and line_no.
        if (keys.size() == 1) {
            String column = keys.values().iterator().next();
            id = "        <id" + attributes(column, columns.get(column));
        } else {
            id = "        <composite-id>\n";
            for (String column : keys.values()) {
                id += "            <key-property" + attributes(column, columns.get(column));
            }
            id += "        </composite-id>\n";
        }

        // The class sits in the key's package and declares one field per column, in column order.
        write(sourcePath, key, entity + ".java", "package " + key.getPac() + ";\n\n"
            + "public class " + entity + " implements java.io.Serializable {\n"
            + "    private static final long serialVersionUID = 1L;\n" + fields
            + "\n    public " + entity + "() {\n    }\n" + methods + "\n}\n");
        // The package attribute lets the class element use the unqualified entity name.
        write(xmlPath, key, entity + ".hbm.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\"\n"
            + "    \"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd\">\n"
            + "<hibernate-mapping package=\"" + key.getPac() + "\">\n"
            + "    <class name=\"" + entity + "\" table=\"" + tname + "\">\n" + id + properties
            + "    </class>\n</hibernate-mapping>\n");
    }

    private static String attributes(String pColumn, String[] pField) {
        // The element is self-closed and ends the line, so callers only prepend the tag name.
        return " name=\"" + pField[0] + "\" column=\"" + pColumn + "\" type=\"" + pField[2] + "\"/>\n";
    }

    private void write(String pFolder, EntityKey pKey, String pFile, String pText) throws IOException {
        Path file = Paths.get(path + pFolder + pKey.getPac().replace('.', '/'), pFile);
        Files.createDirectories(file.getParent());
        // With default options, an existing file is truncated and rewritten, encoded as UTF-8.
        Files.writeString(file, pText);
    }

    private static Connection connect() throws SQLException, IOException {
        Properties properties = new Properties();
        // The file is read from the root of the class path.
        try (InputStream in = HBMapper.class.getResourceAsStream("/hbmapper.properties")) {
            properties.load(in);
        }
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
            properties.getProperty("password"));
    }

    private static Entity entity(String pTname, String pPac) {
        Entity entity = new Entity();
        // For example, table hbt_customer gives class name HbtCustomer.
        entity.setPk(new EntityKey(pTname, className(pTname), pPac));
        return entity;
    }

    /**
     * The words of a name split at '_', each with a capital first letter and the rest in lower
     * case: customer_order gives CustomerOrder.
     */
    private static String className(String pName) {
        StringBuilder result = new StringBuilder();
        // Empty words from leading or doubled underscores are skipped: "a__b" gives "Ab".
        for (String word : pName.split("_")) {
            if (!word.isEmpty()) {
                // Lower-casing the rest turns Upper_Name into UpperName and HBT_Mixed_types into
                // HbtMixedTypes.
                result.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }

    /**
     * The Java type and the Hibernate type of a column of the given java.sql.Types type.
     */
    private static String[] types(int pType) {
        // Any type not listed, such as VARCHAR or CHAR, maps to String.
        switch (pType) {
            case Types.BIT: case Types.BOOLEAN: return new String[] {"Boolean", "boolean"};
            case Types.TINYINT: case Types.SMALLINT: return new String[] {"Short", "short"};
            case Types.INTEGER: return new String[] {"Integer", "integer"};
            case Types.BIGINT: return new String[] {"Long", "long"};
            case Types.REAL: return new String[] {"Float", "float"};
            // REAL maps to Float, while FLOAT and DOUBLE both map to Double.
            case Types.FLOAT: case Types.DOUBLE: return new String[] {"Double", "double"};
            case Types.NUMERIC: case Types.DECIMAL: return new String[] {"java.math.BigDecimal", "big_decimal"};
            // The three temporal types share java.util.Date; only the Hibernate type tells them
            // apart.
            case Types.DATE: return new String[] {"java.util.Date", "date"};
            case Types.TIME: return new String[] {"java.util.Date", "time"};
            case Types.TIMESTAMP: return new String[] {"java.util.Date", "timestamp"};
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return new String[] {"byte[]", "binary"};
            default: return new String[] {"String", "string"};
        }
    }

}
