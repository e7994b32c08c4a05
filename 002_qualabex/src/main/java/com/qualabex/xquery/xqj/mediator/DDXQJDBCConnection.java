package com.qualabex.xquery.xqj.mediator;

import com.qualabex.xquery.XQException;
import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.config.SqlAdapterConfigBuilder;
import com.qualabex.xquery.util.XMLWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;

/**
 * The settings of one JDBC connection of a DDXQDataSource, backed by a SqlAdapterConfig. Pragmas
 * are the connection's options, written "name=value;name=value".
 */
public class DDXQJDBCConnection
{
    /**
     * Seeded from the clock at class load; used only to name connections made without a name.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * The builder writes into the same config, so a getter sees a value right after its setter.
     */
    private SqlAdapterConfig sqlAdapterCfg;
    private SqlAdapterConfigBuilder sqlAdapterCfgBuilder;

    /**
     * Creates the settings of a connection named "jdbc" plus a random number, such as
     * "jdbc-1534"; setName gives it another name.
     */
    public DDXQJDBCConnection()
    {
        this(new SqlAdapterConfig("jdbc".concat(Integer.toString(random.nextInt())), null));
    }

    /**
     * Wraps the settings read from a configuration file.
     */
    DDXQJDBCConnection(SqlAdapterConfig sqlAdapterCfg)
    {
        this.sqlAdapterCfg = sqlAdapterCfg;
        this.sqlAdapterCfgBuilder = new SqlAdapterConfigBuilder(sqlAdapterCfg);
    }

    public String getName()
    {
        return sqlAdapterCfg.getName();
    }

    public void setName(String name)
    {
        sqlAdapterCfg.setName(name);
    }

    public String getUser()
    {
        return sqlAdapterCfg.getUser();
    }

    public void setUser(String user)
    {
        sqlAdapterCfgBuilder.setUser(user);
    }

    public String getPassword()
    {
        return sqlAdapterCfg.getPassword();
    }

    public void setPassword(String password)
    {
        sqlAdapterCfgBuilder.setPassword(password);
    }

    public String getUrl()
    {
        return sqlAdapterCfg.getUrl();
    }

    public void setUrl(String url)
    {
        sqlAdapterCfgBuilder.setUrl(url);
    }

    /**
     * Returns the options as "name=value;name=value", or null when there are none.
     */
    public String getPragmas()
    {
        return DDXQDataSource.PragmasToString(sqlAdapterCfg.getOptions());
    }

    /**
     * Replaces all options. Null or "" removes them; an entry without '=' throws DS0005 and leaves
     * the options as they were.
     */
    public void setPragmas(String pragmas) throws XQException
    {
        Properties p = DDXQDataSource.ParsePragma(pragmas);
        sqlAdapterCfgBuilder.clearOptions();
        if (p == null) {
            return;
        }
        for (Iterator it = p.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            sqlAdapterCfgBuilder.addOption(key, p.getProperty(key));
        }
    }

    SqlAdapterConfig getSqlAdapterConfig()
    {
        return sqlAdapterCfg;
    }

    /**
     * Writes the JDBCConnection element of the data source configuration.
     */
    void writeAsXML(XMLWriter xmlw) throws IOException
    {
        sqlAdapterCfg.serialize(xmlw);
        xmlw.flush();
    }
}
