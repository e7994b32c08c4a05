package com.qualabex.xquery.extractor;

import com.qualabex.xml.schema.BuiltInType;
import com.qualabex.xquery.BuiltInFunctions;
import com.qualabex.xquery.StaticContext;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlProfileConfig;
import com.qualabex.xquery.expr.ContextItemExpr;
import com.qualabex.xquery.expr.DefaultExpressionList;
import com.qualabex.xquery.expr.ExpressionLocation;
import com.qualabex.xquery.expr.FunctionCall;
import com.qualabex.xquery.expr.Literal;
import com.qualabex.xquery.extractor.algebra.AlgebraTypeVisitor;
import com.qualabex.xquery.extractor.algebra.BuildReferredAttributes;
import com.qualabex.xquery.extractor.algebra.CheckAlgebraVisitor;
import com.qualabex.xquery.extractor.algebra.GenerationContext;
import com.qualabex.xquery.extractor.algebra.nodes.AttributeExpression;
import com.qualabex.xquery.extractor.algebra.nodes.BinOpCompare;
import com.qualabex.xquery.extractor.algebra.nodes.Expression;
import com.qualabex.xquery.extractor.algebra.nodes.ExternalVariable;
import com.qualabex.xquery.extractor.algebra.nodes.FunAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.Join;
import com.qualabex.xquery.extractor.algebra.nodes.LitGeneric;
import com.qualabex.xquery.extractor.algebra.nodes.RenameRelation;
import com.qualabex.xquery.extractor.algebra.nodes.Table;
import com.qualabex.xquery.extractor.algebra.nodes.TempTable;
import com.qualabex.xquery.extractor.algebra.nodes.TempTableAttribute;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpAggregate;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpGroup;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpProject;
import com.qualabex.xquery.extractor.algebra.nodes.UnOpRestrict;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfReplace;
import com.qualabex.xquery.extractor.algebra.nodes.functions.XfTranslate;
import com.qualabex.xquery.extractor.metadata.Attribute;
import com.qualabex.xquery.extractor.metadata.JdbcType;
import com.qualabex.xquery.extractor.metadata.TableCollectionMetaData;
import com.qualabex.xquery.extractor.sql.generic.GenericAlgebraVisitor;
import com.qualabex.xquery.extractor.sql.generic.SqlGlobalCollection;
import com.qualabex.xquery.extractor.sql.sybase.SybaseFactory;
import com.qualabex.xquery.extractor.sqlprofile.BuiltInSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.DefaultSqlProfile;
import com.qualabex.xquery.extractor.sqlprofile.DelagateSqlProfile;
import com.qualabex.xquery.extractor.util.SqlUtil;
import com.qualabex.xquery.util.XQueryException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Builds three relational algebra trees (a projection of a restricted table, a join of two
 * tables, an aggregate over a grouped table) and runs them through the passes that
 * ExtractorStatement runs (BuildReferredAttributes, AlgebraTypeVisitor, the factory's algebra
 * visitor, its SQL visitor) for every dialect. The session is built as ExtractorDataSource builds
 * it, with the driver's metadata answered by a stand-in, so no database is needed.
 */
class DialectSqlTest {

    static Stream<Arguments> cases() {
        // [name] stands for the name in the dialect's identifier quotes
        String restrict = "SELECT ALL RAREL1.[ID] AS RACOL1, RAREL1.[NAME] AS RACOL2 FROM %s RAREL1"
                + " WHERE RAREL1.[ID] > 10 AND RAREL1.[NAME] = 'Smith' AND %s";
        String join = "SELECT ALL RAREL1.[NAME] AS RACOL1, RAREL2.[AMOUNT] AS RACOL2 FROM %s RAREL1, %s RAREL2"
                + " WHERE RAREL1.[ID] = RAREL2.[CUSTID]";
        String group = "SELECT ALL RAREL1.[CUSTID] AS RACOL1, SUM(RAREL1.[AMOUNT]) AS RACOL2, COUNT(*) AS RACOL3,"
                + " AVG(%s) AS RACOL4 FROM %s RAREL1 GROUP BY RAREL1.[CUSTID]";
        // strings that differ in trailing blanks only are not equal
        String lengths = "LENGTH(RAREL1.[NAME]) = LENGTH('Smith')";
        String charLengths = "CHAR_LENGTH(RAREL1.[NAME]) = CHAR_LENGTH('Smith')";
        Object[][] expected = {
            // dialect, database type, major, minor, identifier quote, tables, restrict's length test, avg
            {"mysql", 5, 5, 1, "`", new String[] {"[CUSTOMERS]", "[ORDERS]"}, charLengths,
                "CAST(RAREL1.[QTY] AS DECIMAL(64,30))"},
            {"oracle", 2, 10, 2, "\"", new String[] {"[APP].[CUSTOMERS]", "[APP].[ORDERS]"}, lengths,
                "RAREL1.[QTY]"},
            {"sqlserver", 1, 10, 0, "\"", new String[] {"[APP].[CUSTOMERS]", "[APP].[ORDERS]"},
                "DATALENGTH(CONVERT(nvarchar(4000),RAREL1.[NAME])) = DATALENGTH(CONVERT(nvarchar(4000),'Smith'))",
                "CONVERT(decimal(38,19), RAREL1.[QTY])"},
            // the built-in Sybase profile quotes no schema names
            {"sybase", 4, 15, 0, "\"", new String[] {"APP.[CUSTOMERS]", "APP.[ORDERS]"}, charLengths,
                "CONVERT(decimal(38,19), RAREL1.[QTY])"},
            {"db2.luw", 3, 9, 5, "\"", new String[] {"[APP].[CUSTOMERS]", "[APP].[ORDERS]"}, lengths,
                "DOUBLE(RAREL1.[QTY])"},
            {"db2.zos", 6, 9, 1, "\"", new String[] {"[APP].[CUSTOMERS]", "[APP].[ORDERS]"}, lengths,
                "DOUBLE(RAREL1.[QTY])"},
            {"db2.iseries", 7, 6, 1, "\"", new String[] {"[APP].[CUSTOMERS]", "[APP].[ORDERS]"}, lengths,
                "DOUBLE(RAREL1.[QTY])"},
        };
        List<Arguments> args = new ArrayList<>();
        for (Object[] row : expected) {
            String[] tables = (String[]) row[5];
            String[] sql = {
                String.format(restrict, tables[0], row[6]),
                String.format(join, tables[0], tables[1]),
                String.format(group, row[7], tables[1])};
            for (int shape = 0; shape < 3; shape++) {
                args.add(Arguments.of(row[0], row[1], row[2], row[3], row[4], shape,
                        sql[shape].replaceAll("\\[(\\w+)\\]", row[4] + "$1" + row[4])));
            }
        }
        return args.stream();
    }

    @ParameterizedTest(name = "{0} shape {5}")
    @MethodSource("cases")
    void writesSql(String dialect, int databaseType, int major, int minor, String quote, int shape, String expected) throws Exception {
        ExtractorSession session = createSession(databaseType, major, minor, quote);
        ExtractorPragma pragmas = new ExtractorPragma(session);
        pragmas.syncWithStaticContext(new StaticContext());

        Expression tree = shape == 0 ? restrictShape() : shape == 1 ? joinShape() : groupShape();

        // the passes of ExtractorStatement.processAlgebra and createSQLExpr
        assertTrue(CheckAlgebraVisitor.CheckTree(tree));
        new BuildReferredAttributes().buildReferredAttributes(tree);
        AlgebraTypeVisitor typeVisitor = new AlgebraTypeVisitor(session);
        typeVisitor.setPragmas(pragmas);
        typeVisitor.typeTree(tree);
        GenericAlgebraVisitor dbVisitor = session.factory.createAlgebraDbSpecificVisitor(session);
        if (dbVisitor != null) {
            dbVisitor.setPragmas(pragmas);
            dbVisitor.setAlgebraTypeVisitor(typeVisitor);
            tree.accept(dbVisitor);
            assertTrue(CheckAlgebraVisitor.CheckTree(tree));
        }
        String sql = session.factory.createGenerateSqlVisitor(session)
                .createSql(new SqlGlobalCollection(session), tree, pragmas).getSqlString();

        assertEquals(expected, sql.replaceAll("\\s+", " ").trim(), dialect);
    }

    @Test
    void writesTranslateAndReplaceBuiltFromTheirThreeExpressions() throws Exception {
        ExtractorSession session = createSession(5, 5, 1, "`");
        reportStringFunctions(session, "REPLACE");
        ExtractorPragma pragmas = new ExtractorPragma(session);
        pragmas.syncWithStaticContext(new StaticContext());
        GenerationContext context = new GenerationContext();
        RenameRelation c = new RenameRelation(new Table(customers()), context.getRelationName());
        UnOpProject project = new UnOpProject(c, context);
        project.addItem(new XfTranslate(column(c, "NAME"), new LitGeneric("ab"), new LitGeneric("A")));
        project.addItem(new XfReplace(column(c, "NAME"), new LitGeneric("a"), new LitGeneric("b")));
        new BuildReferredAttributes().buildReferredAttributes(project);
        AlgebraTypeVisitor typeVisitor = new AlgebraTypeVisitor(session);
        typeVisitor.setPragmas(pragmas);
        typeVisitor.typeTree(project);
        String sql = session.factory.createGenerateSqlVisitor(session)
                .createSql(new SqlGlobalCollection(session), project, pragmas).getSqlString();

        assertEquals("SELECT ALL {fn IFNULL({fn REPLACE({fn REPLACE(RAREL1.`NAME`, 'a', 'A')}, 'b', '')}, '')} AS RACOL1,"
                + " {fn IFNULL({fn REPLACE(RAREL1.`NAME`, 'a', 'b')}, '')} AS RACOL2"
                + " FROM `CUSTOMERS` RAREL1", sql.replaceAll("\\s+", " ").trim());
    }

    /** With the default varchar length, a server from version 15 on gets 4000 and an older one 255. */
    @Test
    void sizesTheSybaseTempTableStringColumnByServerVersion() throws Exception {
        Method columnType = SybaseFactory.class.getDeclaredMethod("getTempTableColumnType",
                ExtractorSession.class, ExtractorPragma.class, int.class, boolean.class);
        columnType.setAccessible(true);
        for (int major : new int[] {15, 11}) {
            ExtractorSession session = createSession(4, major, 9, "\"");
            ExtractorPragma pragmas = new ExtractorPragma(session);
            pragmas.syncWithStaticContext(new StaticContext());
            assertEquals(major == 15 ? "varchar(4000)" : "varchar(255)",
                    columnType.invoke(session.factory, session, pragmas, Integer.valueOf(BuiltInType.XS_STRING), Boolean.FALSE));
        }
    }

    /** ends-with is written with RIGHT and LENGTH, so LOCATE alone does not make it supported. */
    @Test
    void refusesEndsWithWhenTheDriverLacksRight() throws Exception {
        ExtractorSession session = createSession(4, 15, 0, "\"");
        reportStringFunctions(session, "LOCATE,LENGTH");
        FunctionCall endsWith = new FunctionCall(FunctionCall.getBuiltInFunctionName(BuiltInFunctions.FN_ENDS_WITH),
                new DefaultExpressionList(Arrays.asList(new ContextItemExpr(), new Literal(Literal.STRING, "son"))));

        assertFalse(session.sqlProfile.isSupportedXQueryFunction(endsWith));
    }

    @Test
    void keepsTheQueryLocationOfAnSqlError() {
        XQueryException e = SqlUtil.createXQueryException("EX5100", ExtractorMessage.Messages,
                new SQLException("no such table"), new ExpressionLocation(3, 7, "query.xq"));
        assertEquals(3, e.getLineNumber());
        assertEquals(7, e.getColumnNumber());
    }

    @Test
    void findsTheVariableColumnOfALocalVariableTempTable() {
        TempTable local = new TempTable("inst", 0, BuiltInType.XS_INTEGER, 0, ExternalVariable.INTERNAL_BATCH_ITERATION);
        assertNotNull(local.getAttribute(TempTableAttribute.VAR_COLUMN_NAME));
    }

    /**
     * The JDBC socket dialect takes its SQL from a profile (for a PostgreSQL URL the shipped
     * postgresql.xml), and a profile is read only through schema validation, which needs the
     * schema-aware licence. Without it the profile, and so the socket session, is not available.
     */
    @Test
    void socketProfileNeedsSchemaAwareLicence() {
        XQueryException e = assertThrows(XQueryException.class,
                () -> SqlProfileConfig.createFromUri("com/qualabex/xquery/postgresql.xml"));
        assertEquals("CFG0007", e.getMessageID(), e.getMessage());
    }

    // ------------------------------------------------------------------------------------------
    // algebra, built as GenerateAlgebraVisitor builds it: table instances are RenameRelations of
    // Tables, columns are AttributeExpressions of the table's own attributes
    // ------------------------------------------------------------------------------------------

    /** for $c in CUSTOMERS where $c/ID > 10 and $c/NAME = 'Smith' return ($c/ID, $c/NAME) */
    private static Expression restrictShape() throws Exception {
        GenerationContext context = new GenerationContext();
        RenameRelation c = new RenameRelation(new Table(customers()), context.getRelationName());
        List predicates = new ArrayList();
        predicates.add(new BinOpCompare(1, column(c, "ID"), new LitGeneric(10)));
        predicates.add(new BinOpCompare(0, column(c, "NAME"), new LitGeneric("Smith")));
        UnOpProject project = new UnOpProject(new UnOpRestrict(c, predicates), context);
        project.addItem(column(c, "ID"));
        project.addItem(column(c, "NAME"));
        return project;
    }

    /** for $c in CUSTOMERS, $o in ORDERS where $c/ID = $o/CUSTID return ($c/NAME, $o/AMOUNT) */
    private static Expression joinShape() throws Exception {
        GenerationContext context = new GenerationContext();
        RenameRelation c = new RenameRelation(new Table(customers()), context.getRelationName());
        RenameRelation o = new RenameRelation(new Table(orders()), context.getRelationName());
        List predicates = new ArrayList();
        predicates.add(new BinOpCompare(0, column(c, "ID"), column(o, "CUSTID")));
        UnOpProject project = new UnOpProject(new Join(new ArrayList(Arrays.asList(c, o)), predicates), context);
        project.addItem(column(c, "NAME"));
        project.addItem(column(o, "AMOUNT"));
        return project;
    }

    /** per CUSTID of ORDERS: CUSTID, sum(AMOUNT), count(*), avg(QTY) */
    private static Expression groupShape() throws Exception {
        GenerationContext context = new GenerationContext();
        RenameRelation o = new RenameRelation(new Table(orders()), context.getRelationName());
        UnOpGroup group = new UnOpGroup(o);
        group.addItem(column(o, "CUSTID"));
        UnOpAggregate aggregate = new UnOpAggregate(group, context);
        aggregate.addItem(column(o, "CUSTID"));
        aggregate.addItem(new FunAggregate(4, column(o, "AMOUNT"), false));
        aggregate.addItem(new FunAggregate(1, new LitGeneric(1), false));
        aggregate.addItem(new FunAggregate(0, column(o, "QTY"), false));
        return aggregate;
    }

    private static AttributeExpression column(RenameRelation relation, String name) {
        List attributes = ((Table) relation.getOperand()).getAllAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            if (((Expression) attributes.get(i)).getName().equals(name)) {
                return new AttributeExpression(relation, (Expression) attributes.get(i));
            }
        }
        throw new IllegalArgumentException(name);
    }

    // ------------------------------------------------------------------------------------------
    // table metadata, filled the way ExtractorMetaData fills it from the driver
    // ------------------------------------------------------------------------------------------

    private static TableCollectionMetaData customers() throws Exception {
        TableCollectionMetaData table = table("CUSTOMERS", 1);
        addColumn(table, "ID", Types.INTEGER, 10, 0, false, true);
        addColumn(table, "NAME", Types.VARCHAR, 40, 0, true, false);
        return table;
    }

    private static TableCollectionMetaData orders() throws Exception {
        TableCollectionMetaData table = table("ORDERS", 2);
        addColumn(table, "ORDERID", Types.INTEGER, 10, 0, false, true);
        addColumn(table, "CUSTID", Types.INTEGER, 10, 0, true, false);
        addColumn(table, "AMOUNT", Types.DECIMAL, 10, 2, true, false);
        addColumn(table, "QTY", Types.INTEGER, 10, 0, true, false);
        return table;
    }

    private static TableCollectionMetaData table(String name, int id) throws Exception {
        TableCollectionMetaData table = new TableCollectionMetaData(null, name, name, id, "TABLE");
        Class schemaClass = Class.forName("com.qualabex.xquery.extractor.metadata.SchemaCollectionMetaData");
        Constructor schemaConstructor = schemaClass.getDeclaredConstructor(String.class, String.class);
        schemaConstructor.setAccessible(true);
        invoke(table, "setSchemaCollectionMetaData", schemaClass, schemaConstructor.newInstance("APP", "APP"));
        return table;
    }

    private static void addColumn(TableCollectionMetaData table, String name, int sqlType, int size, int digits,
            boolean nullable, boolean key) throws Exception {
        Attribute attribute = new Attribute(name, name);
        JdbcType type = new JdbcType(sqlType, JdbcType.decodeTypeCode(sqlType));
        type.setNullable(nullable);
        type.setSize(size);
        type.setDigits(digits);
        invoke(attribute, "setType", JdbcType.class, type);
        invoke(attribute, "setKey", boolean.class, Boolean.valueOf(key));
        invoke(table, "appendAttribute", Attribute.class, attribute);
    }

    private static void invoke(Object target, String name, Class parameterType, Object argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, parameterType);
        method.setAccessible(true);
        method.invoke(target, argument);
    }

    // ------------------------------------------------------------------------------------------
    // session, built in the order of ExtractorDataSource.getConnection
    // ------------------------------------------------------------------------------------------

    private static ExtractorSession createSession(int databaseType, int major, int minor, String quote) throws Exception {
        SqlAdapterConfig config = new SqlAdapterConfig("test", null);
        ExtractorDataSource dataSource = new ExtractorDataSource(config);

        ExtractorSession session = new ExtractorSession();
        session.configFile = config;
        session.databaseType = databaseType;
        session.databaseMajor = major;
        session.databaseMinor = minor;
        session.jdbcMetaData = driverMetaData(databaseType, quote);
        session.properties = new Properties();
        session.name = config.getName();
        invoke(dataSource, "configPropertiesInit", ExtractorSession.class, session);
        invoke(dataSource, "createFactory", ExtractorSession.class, session);
        session.typeMapper = session.factory.createTypeMapper(session);
        session.sqlProfile = new DelagateSqlProfile(session, new BuiltInSqlProfile(session), new DefaultSqlProfile(session));
        session.optionDefaultValues = ExtractorPragma.CreateOptionDefaults(session);
        return session;
    }

    /** Rebuilds the session's SQL profile for a driver that reports the given string functions. */
    private static void reportStringFunctions(ExtractorSession session, String functions) throws Exception {
        DatabaseMetaData driver = session.jdbcMetaData;
        session.jdbcMetaData = (DatabaseMetaData) Proxy.newProxyInstance(DialectSqlTest.class.getClassLoader(),
                new Class[] {DatabaseMetaData.class}, (proxy, method, arguments) ->
                        method.getName().equals("getStringFunctions") ? functions : method.invoke(driver, arguments));
        session.sqlProfile = new DelagateSqlProfile(session, new BuiltInSqlProfile(session), new DefaultSqlProfile(session));
    }

    /** The answers a driver of the dialect gives to what the SQL profiles ask. */
    private static DatabaseMetaData driverMetaData(final int databaseType, final String quote) {
        return (DatabaseMetaData) Proxy.newProxyInstance(DialectSqlTest.class.getClassLoader(),
                new Class[] {DatabaseMetaData.class}, (proxy, method, arguments) -> {
                    switch (method.getName()) {
                        case "getIdentifierQuoteString":
                            return quote;
                        case "getCatalogSeparator":
                            return ".";
                        case "getSearchStringEscape":
                            return "\\";
                        case "getStringFunctions":
                        case "getNumericFunctions":
                        case "getTimeDateFunctions":
                        case "getSystemFunctions":
                            return "";
                        case "supportsCatalogsInDataManipulation":
                            return Boolean.valueOf(databaseType == 1 || databaseType == 4 || databaseType == 5);
                        case "supportsSchemasInDataManipulation":
                            // MySQL has databases (catalogs) only
                            return Boolean.valueOf(databaseType != 5);
                        case "isCatalogAtStart":
                        case "supportsLikeEscapeClause":
                        case "supportsBatchUpdates":
                        case "supportsSavepoints":
                        case "supportsTransactions":
                            return Boolean.TRUE;
                        case "nullsAreSortedHigh":
                            return Boolean.valueOf(databaseType == 2 || databaseType == 3
                                    || databaseType == 6 || databaseType == 7);
                        case "nullsAreSortedLow":
                            return Boolean.valueOf(databaseType == 1 || databaseType == 4 || databaseType == 5);
                        default:
                            Class type = method.getReturnType();
                            if (type == boolean.class) {
                                return Boolean.FALSE;
                            }
                            if (type == int.class) {
                                return Integer.valueOf(0);
                            }
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
