package com.lanbetro.wickr;

/**
 * Builds SQL text from the public clause arrays. Every build clears all of them, so each query's
 * arrays must be set again before the next call.
 */
public class WickrQueryBuilder{

    private static final String SELECT_QUERY = "SELECT";
    private static final String UPDATE_QUERY = "UPDATE";
    private static final String DELETE_QUERY = "DELETE";

    public String[] PARAMETER = null;
    public String[] TABLENAME = null;
    public String[] WHERE_CLAUSE = null;
    public String[] ORDER_CLAUSE = null;
    public String[] LIMIT_CLAUSE = null;

    protected WickrQueryBuilder(){


    }

    public String getSelectWickerPrivacy(){
        setParameter("Wickr_PrivacyMan");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrUser(){
        setParameter("Wickr_User");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }
    public String getSelectPartnerUser(){
        setParameter("Partner_User");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrApp(){
        setParameter("Wickr_App");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrMessage(){
        setParameter("Wickr_Message");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrConvoUser(){
        setParameter("Wickr_ConvoUser");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrConvo(){
        setParameter("Wickr_Convo");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getSelectWickrAccount(){
        setParameter("Wickr_Account");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }
    public String getSelectWickrError(){
        setParameter("Wickr_Error");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }
    public String getSelectWickrKeyPair(){
        setParameter("Wickr_KeyPair");
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    public String getUpdateQueary(){
        String Query = setQueary(WickrQueryBuilder.UPDATE_QUERY);
        return Query;
    }

    public String getSelectQueary(){
        String Query = setQueary(WickrQueryBuilder.SELECT_QUERY);
        return Query;
    }

    /**
     * Appends clauses in SQL order: WHERE, then ORDER BY, then LIMIT. A null array leaves its
     * clause out.
     */
    private String setQueary(String queary_type){

        String pString = convertToString(PARAMETER);
        String Tablename = convertToString(TABLENAME);
        String whereClause = jointString(WHERE_CLAUSE);
        String orderClause = jointString(ORDER_CLAUSE);
        String limitClause = jointString(LIMIT_CLAUSE);

        String Query  = getMainQuery(queary_type, pString, Tablename);
        Query = setWhereClause(Query, whereClause);
        Query = setOrderClause(Query, orderClause);
        Query = setLimitClause(Query, limitClause);

        // Resets every array, used or not, so the next query does not inherit this one's clauses.
        removeAllValues();
        return Query;

    }



    private String setWhereClause(String mainQueary, String whereClause){
        if(whereClause != null){
            return mainQueary + " WHERE " + whereClause;
        }
        else{
            return mainQueary;
        }
    }
    private String setOrderClause(String mainQueary, String orderClause){
        if(orderClause != null){
            return mainQueary + " ORDER BY " + orderClause;
        }
        else{
            return mainQueary;
        }
    }
    private String setLimitClause(String mainQueary, String limitClause){
        if(limitClause != null){
            return mainQueary + " LIMIT " + limitClause;
        }
        else{
            return mainQueary;
        }
    }


    /**
     * Stores the name as the only TABLENAME entry. PARAMETER is left alone, so the column list
     * stays "*" unless it was set beforehand.
     */
    private void setParameter(String st){
        TABLENAME = new String[1];
        TABLENAME[0] = st;
    }

    /**
     * A null column list selects all columns, e.g. "SELECT * FROM Wickr_User".
     */
    private String getMainQuery(String queryType, String parameter, String tableName){
        String Query;
        if(parameter != null){
            Query = queryType + " " + parameter + " FROM " + tableName;
        }
        else{
            Query = queryType  + " * FROM " + tableName;
        }
        return Query;
    }

    private void removeAllValues(){
        PARAMETER = null;
        TABLENAME = null;
        WHERE_CLAUSE = null;
        ORDER_CLAUSE = null;
        LIMIT_CLAUSE = null;
    }

    /**
     * Entries are joined with no separator, so callers supply their own spacing: {"a = 1", " AND b
     * = 2"} gives "a = 1 AND b = 2". A null or empty array gives null, which drops the clause.
     */
    private String jointString(String[] convertedValue){
        String value;
        if(convertedValue == null){
            value = null;
        }
        else{
            value =  null;
            for(String s : convertedValue){

                if(value != null){
                    value = value + s;
                }
                else{
                    value = s;
                }
            }
        }
        return value;
    }

    /**
     * Entries are joined with commas: {"id", "name"} gives "id,name". A null or empty array gives
     * null.
     */
    private String convertToString(String[] stringArray){
        String value;
        if(stringArray == null){
            value = null;
        }
        else{
            value =  null;
            for(String s : stringArray){

                if(value != null){
                    value = value + "," + s;
                }
                else{
                    value = s;
                }
            }
        }
        return value;
    }

}
