package nl.dalmenia.dcfr.sync;

import java.sql.Connection;
import java.sql.SQLException;

import nl.dalmenia.dcfr.soap.TwinFieldDagboek;
import nl.dalmenia.dcfr.soap.TwinFieldGrootboek;
import nl.dalmenia.dcfr.soap.TwinFieldPeriode;
import nl.dalmenia.dcfr.soap.TwinFieldSession;
import nl.dalmenia.dcfr.soap.TwinFieldTransaction;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class Sync
{
	private static Logger log4j = Log4jUtil.createLogger();

	public static void main(String[] args)
	{
		Sync lSync = new Sync();
		lSync.go();
	}

	void go(){
		String lSql = "select office_nr from dcfr_office o where o.config_done=1";
		Connection lConn=null;
		try{
			lConn = this.getConnection();
			JdbcUtil.JdbcList lResult = JdbcUtil.selectManyRowsAllFieldsAsListOfMap(lConn, lSql);
			String lTWUser="";
			String lTWorg="";
			TwinFieldSession lTwinSession=null;
			for(int i=0;i<lResult.size();i++){
				JdbcUtil.JdbcMap lItem = lResult.getRecord(i);
				String lOffice = lItem.getString("office_nr");
				log4j.info("Syncing "+(i+1)+" of "+lResult.size()+" offcie: "+lOffice);
				
				String lCredSql = "select u.twinfield_user, u.twinfield_pwd, u.twinfield_org\r\n" + 
						"from dcfr_office_user ou\r\n" + 
						"join dcfr_user u on ou.ug_id=u.ug_id\r\n" + 
						"where ou.office_nr=?\r\n" + 
						"limit 1\r\n";
				Object lCredParams[] = {lOffice};
				// Credentials come from a single linked user row; without an order by, which user
				// is used when several are linked depends on the database.
				JdbcUtil.JdbcMap lTwinfieldCred = JdbcUtil.selectOneRowAllFields(lConn, lCredSql, lCredParams);
				String lNewTWUser  = lTwinfieldCred.getString("twinfield_user");
				String lNewTWOrg   = lTwinfieldCred.getString("twinfield_org");
				String lNewTWPwd   = lTwinfieldCred.getString("twinfield_pwd");
				if(log4j.isDebugEnabled())
					log4j.debug("Twinfield credentials: user="+lNewTWUser+", org="+lNewTWOrg);
				//Login if necessary
				if(!(lTWUser.equals(lNewTWUser) && lTWorg.equals(lNewTWOrg))){
							// A new session is opened only when user or org differs from the
							// previous office, so consecutive offices sharing them reuse one
							// session; the password is not compared.
							lTwinSession = new TwinFieldSession();
							lTwinSession.login(lNewTWUser,lNewTWPwd,lNewTWOrg);
							lTWUser = lNewTWUser;
							lTWorg = lNewTWOrg;
				}
				
				// Offices are skipped when no session ID was obtained; since user and org are
				// recorded even after a failed login, later offices with the same pair are skipped
				// too.
				if(lTwinSession!=null && lTwinSession.getSessionID()!=null){
					// The office is selected on the session before any per-office sync; the result
					// is only logged.
					String lOffRes = lTwinSession.SelectOffice(lOffice);
					log4j.debug("Select office result: "+lOffRes);
							
					//Grootboek sync (Grootboek aka General Ledger)
					log4j.debug("-Syncing Grootboek");
					TwinFieldGrootboek lGrt = new TwinFieldGrootboek();
					lGrt.setGrootboek(lTwinSession,lOffice,"BAS");
					lGrt.setGrootboek(lTwinSession,lOffice,"PNL");
					
					//Dagboek
					log4j.debug("-Syncing Dagboek");
					TwinFieldDagboek dbk = new TwinFieldDagboek();
					dbk.setDagboek(lTwinSession,lOffice);
					
					//Periode
					log4j.debug("-Syncing Periode");
					TwinFieldPeriode lPrd = new TwinFieldPeriode();
					lPrd.setPeriode(lTwinSession,lOffice);
					
					//Transactie
					log4j.debug("-Syncing Transactie");
					TwinFieldTransaction lTrx = new TwinFieldTransaction();
					// The transaction range is fixed for every office, from "2014/00" to
					// "2015/12".
					lTrx.setTransaction(lTwinSession,lOffice,"2014/00","2015/12");
				}
				
			}
		}
		catch(SQLException e){
			// An SQLException ends the whole loop, so remaining offices are not synced, and the batch
			// ends with that error.
			throw new RuntimeException(e);
		}
		finally{
			// Runs on success and on any exception, returning the borrowed connection to its pool.
			this.releaseConnection(lConn);
		}

	}

    /**
     *    The JDBC Pool Name to use to retrieve the connection from.
     * @see    #getConnection
     */
    private  String iJdbcPoolName = null;

    /**
     * 	Constructor for the Sync class.
     */
	public Sync() {
		super();
		// Read once here; getConnection and releaseConnection both use this pool name.
		iJdbcPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
	}
	
    /**
    *  Retrieve the Connection to be used. The method will attempt to
    *  retrieve the connection from the Pool named by the 
    *  <b>defaultJdbcConnectionName</b> configuration property.
    * 
    * 
    * @return          Connection, or null if no pool name is configured
    * @exception   SQLException
    * @see                     #releaseConnection
    */
       protected Connection getConnection() throws SQLException
       {
       log4j.debug("Retrieving connection");
       	log4j.debug("JdbcPool: " + iJdbcPoolName);
       	if (iJdbcPoolName != null)
       	{
       		log4j.debug("Using JdbcPool " + iJdbcPoolName);

    		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName);
    		Connection lConnection = lJdbcConnectionPool.borrowObject();

    		log4j.debug("Connection retrieved.");
        	return lConnection;
       	}
       	else
       	{
    		log4j.debug("No connection retrieved.");
           	return null;
       	}
       }


    /**
    *  Returns the connection to its connection pool. This method should 
    *  always be called whether the operation succeeded or not.
    * 
    * @param connection  The connection to be returned
    * @see               #getConnection
    */
       protected void releaseConnection(Connection connection)
       {
    		log4j.debug("Releasing connection...");
	   		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPoolName);
			lJdbcConnectionPool.returnConnection(connection);
       }
}
