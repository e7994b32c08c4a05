package com.qualabex.xquery.mediator;

import com.qualabex.xquery.config.SqlAdapterConfig;
import com.qualabex.xquery.extractor.ExtractorDataSource;
import com.qualabex.xquery.util.XQueryException;
import com.qualabex.xquery.xdbc.XMLConnection;

/**
 * Holds one connection at a time. connect is allowed only while disconnected, and getConnection
 * and close only while connected; assertions check this.
 */
public class SqlAdapter  {
	
    private boolean isConnected;

	private String uid;

	private String password;

	private XMLConnection connection = null;

	private SqlAdapterConfig sqlAdapterConfig = null;
	
	/**
	 * 생성자
	 * @param sqlAdapterConfig 어댑터 설정정보
	 */
	public SqlAdapter( SqlAdapterConfig sqlAdapterConfig ){
		this( sqlAdapterConfig, null, null );
	}
	
	/**
	 * 생성자
	 * @param sqlAdapterConfig 어댑터 설정정보
	 * @param uid 계정
	 * @param password 비밀번호
	 */
	public SqlAdapter(SqlAdapterConfig sqlAdapterConfig, String uid, String password) {
		 assert sqlAdapterConfig != null;
		  
		isConnected = false;
	    this.uid = uid;
	    this.password = password;
	    this.sqlAdapterConfig = sqlAdapterConfig;
	}
	
	/**
	 * 데이터소스에 연결을 설정
	 * @throws XQueryException
	 */
	public void connect() throws XQueryException {
		assert (! isConnected);
		
		// 아직 연결된 상태가 아니라면 새로 만든다.
		ExtractorDataSource extractorDataSource = new ExtractorDataSource(sqlAdapterConfig);
	    // A new data source is built on each connect. The flag is set only after getConnection
	    // returns, so a failure leaves the adapter disconnected.
	    connection = extractorDataSource.getConnection(uid, password);
	    isConnected = true;
	}

	/**
	 * 데이터소스의 연결을 닫음
	 * @throws XQueryException
	 */
	public void close()  throws XQueryException {
		assert (isConnected);
		
	    // If close throws, the adapter still counts as connected.
	    connection.close();
	    isConnected = false;
	}

	/**
	 * 연결클라이언트 획득
	 * @return 연결클라이언트
	 */
	public XMLConnection getConnection() {
		assert (isConnected);
		
	    return connection;
	}

	/**
	 * 어댑터의 식별자 반환
	 * @return 어댑터 식별자
	 */
	public String getName() {
		assert sqlAdapterConfig != null;
	    return sqlAdapterConfig.getName();
	}
	
	/**
	 * 어댑터 설정정보 반환
	 * @return 어댑터 설정정보
	 */
	public SqlAdapterConfig getSqlAdapterConfig() {
		assert sqlAdapterConfig != null;
	    return sqlAdapterConfig;
	}
}
