/*
 * Builds SQL query strings from public string arrays that a caller fills before asking for a
 * query. Each getter goes through setQueary. It joins the column list with commas and joins each
 * clause array as it stands. It then assembles the query type, columns, FROM, WHERE, ORDER BY and
 * LIMIT in that fixed order, and finally clears every array. The named table getters overwrite
 * only TABLENAME, so columns and clauses must be set before each call and never carry over to the
 * next query.
 */
package com.lanbetro.wickr;

public class WickrQueryBuilder{

    private static final String SELECT_QUERY = "SELECT";
    private static final String UPDATE_QUERY = "UPDATE";
    private static final String DELETE_QUERY = "DELETE";

    /**
     * Column names, joined with commas. When null, the query selects *.
     */
    public String[] PARAMETER = null;
    public String[] TABLENAME = null;
    /**
     * Clause arrays are concatenated with no separator, so each element must carry its own
     * spacing: {"a = 1", " AND b = 2"} becomes "a = 1 AND b = 2".
     */
    public String[] WHERE_CLAUSE = null;
    public String[] ORDER_CLAUSE = null;
    public String[] LIMIT_CLAUSE = null;

    /**
     * Protected, so instances come only from this package or from subclasses.
     */
    protected WickrQueryBuilder(){


    }

    public String getSelectWickerPrivacy(){
        setParameter("Wickr_PrivacyMan");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrUser(){
        setParameter("Wickr_User");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }
    public String getSelectPartnerUser(){
        setParameter("Partner_User");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrApp(){
        setParameter("Wickr_App");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrMessage(){
        setParameter("Wickr_Message");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrConvoUser(){
        setParameter("Wickr_ConvoUser");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrConvo(){
        setParameter("Wickr_Convo");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getSelectWickrAccount(){
        setParameter("Wickr_Account");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }
    public String getSelectWickrError(){
        setParameter("Wickr_Error");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }
    public String getSelectWickrKeyPair(){
        setParameter("Wickr_KeyPair");
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    public String getUpdateQueary(){
        return setQueary(WickrQueryBuilder.UPDATE_QUERY);
    }

    public String getSelectQueary(){
        return setQueary(WickrQueryBuilder.SELECT_QUERY);
    }

    /**
     * Worked example: PARAMETER {"id","name"}, WHERE_CLAUSE {"id = 5"} and LIMIT_CLAUSE {"10"},
     * followed by getSelectWickrUser, give "SELECT id,name FROM Wickr_User WHERE id = 5 LIMIT 10".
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

        // Reset after building so that columns and clauses from this query cannot leak into the
        // next one.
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
     * Replaces TABLENAME with a one-element array. Despite its name, it does not touch PARAMETER.
     */
    private void setParameter(String st){
        TABLENAME = new String[1];
        TABLENAME[0] = st;
    }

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
     * An empty array leaves the loop unrun and returns null, so the clause is dropped just as it
     * is for a null array.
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
     * For {"a","b","c"} the loop yields "a,b,c". An empty array returns null, which getMainQuery
     * turns into *.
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
