/*
 * Finds point-of-sale tickets in a date range that have no matching reference in the ERP orders,
 * rebuilds each one as an XML ticket document and sends it through MQClient, then adjusts ERP
 * payment dates. main works out the range. getDataErp collects ticket numbers cut from ERP
 * poreference values, and getDataPos collects POS ticket ids. Each POS id with no case-insensitive
 * match goes through createXML and then sentJMS. The two ConMan fields are shared by every method,
 * each of which logs on and off around its own queries. MQClient is closed after the sending loop,
 * and updateDatePay runs last, after a fixed pause.
 */
package belnonix.com.main;

import belnonix.com.utilities.ConMan;
import belnonix.com.utilities.MQClient;
import belnonix.com.utilities.Property;
import belnonix.com.utilities.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Main {
    /**
     * Shared static logger used by the entry point and every instance method for progress messages
     * and caught exceptions.
     */
    public final static Logger logger = Logger.getLogger(Main.class);
    
    /**
     * Connection manager for the database holding adempiere.c_order and adempiere.c_payment;
     * getDataErp and updateDatePay log on and off through it.
     */
    ConMan conManErp = new ConMan();
    /**
     * Connection manager built with argument 1, used for the tickets, receipts and payments
     * queries in getDataPos and createXML.
     */
    ConMan conManPos = new ConMan(1);
    
    /**
     * With no arguments the range runs from yesterday to today. With arguments, both the first and
     * the second must parse as yyyy-MM-dd, or the process exits with status 1.
     */
    public static void main(String[] args) {
        
        Main main = new Main();
        String tanggal = "";
        String tanggal2 = "";
        String doctype ="";
        String orgid = "";
        if (args.length > 0) {
            Date d = Util.getDateFromString(args[0], "yyyy-MM-dd");
            if (d == null) {
                System.out.println("Format salah silahkan gunakan format yyyy-MM-dd, contoh : 2015-12-32");
                System.exit(1);
            }
            // A missing second argument leaves d null here, so the same exit happens; this makes
            // sure args[1] exists before it is read below.
            d = args.length > 1 ? Util.getDateFromString(args[1], "yyyy-MM-dd") : null;
            if (d == null) {
                System.out.println("Format salah silahkan gunakan format yyyy-MM-dd, contoh : 2015-12-32");
                System.exit(1);
            }
            tanggal = args[0];
            tanggal2 = args[1];
            
        } else {
            // One day is subtracted as 86,400,000 milliseconds, which fits in an int; the product
            // is worked out before it is subtracted from the long time value.
            Date yesterday = new Date(Calendar.getInstance().getTime().getTime() - 1000 * 60 * 60 * 24);
            Date today = new Date(Calendar.getInstance().getTime().getTime());
            // Both values are day strings only; the queries later widen them to 00:00:00 of the
            // first day through 23:59:59 of the second, so the default covers two calendar days.
            tanggal = Util.getStringDateFromDate(yesterday, "yyyy-MM-dd");
            tanggal2 = Util.getStringDateFromDate(today, "yyyy-MM-dd");
            
         }
        System.out.println("######## tanggal : " + tanggal + " s/d tanggal " + tanggal2);
        logger.info("Start Checking..."+tanggal+" s/d "+tanggal2);
            logger.info("Chek ERP..");
            // A SQLException in this query is rethrown as a RuntimeException, which ends main
            // before any ticket is sent.
            List<String> dataErps = main.getDataErp(tanggal,tanggal2);
            logger.info("Chek smartPOS..");
            // A SQLException in this query is only logged, so a failure yields a partial or empty
            // list, and then fewer tickets or none are sent.
            List<String> dataPoss = main.getDataPos(tanggal,tanggal2);
            
            int jum = 0;
            // Each POS ticket id is compared with every ERP value using equalsIgnoreCase, so the
            // check costs the product of the two list sizes.
            for(String pos : dataPoss){
                boolean isFound = false;
                for(String erp : dataErps){
                    if(pos.equalsIgnoreCase(erp)){
                        isFound = true;
                        break;
                    }
                }
                // Only unmatched tickets are sent, and jum counts only those whose XML was built;
                // a null from createXML means the build failed, and the ticket is skipped without
                // a retry.
                if(!isFound){
                    String xml = main.createXML(pos);
                    if(xml != null){
                        main.sentJMS(xml);
                        jum++;
                    }
                }
            }
            logger.info("Yg ga ada "+jum);
            // Closed after all sends, so sentJMS must not be called after this point.
            MQClient.close();
        
        try{
            // Waits 30 seconds before the payment update; if the sleep is interrupted, the catch
            // is the only path left, so the update is skipped.
            Thread.sleep(30000);
            doctype = Property.getProperty("pay.doctypeid");
            // The value read from jms.inqueue is passed as the organization id here, and createXML
            // also writes it into the organization element.
            orgid = Property.getProperty("jms.inqueue");
            main.updateDatePay(doctype,orgid);
        }catch(InterruptedException ex){
            logger.error(ex.getMessage(),ex);
        }    
        
        
    }
    
    /**
     * Returns the ticket-number part of each ERP order reference dated in the range. Only
     * references containing either configured machine host are kept, and the kept value is the
     * second underscore-separated field.
     */
    public List<String> getDataErp(String tanggal,String tanggal2){
        String host = Property.getProperty("jms.machinehost");
        String host2 = Property.getProperty("jms.machinehost2");
        
        String sql = "select poreference from adempiere.c_order where dateordered between ? and ? ";
        
        List<String> dataErps = new ArrayList<>();
        
        try {
            Connection conn = conManErp.logOn();
            PreparedStatement st = conn.prepareStatement(sql);
            // Timestamp.valueOf needs the yyyy-MM-dd HH:mm:ss shape; a date string in another
            // format throws IllegalArgumentException, which this method does not catch.
            st.setTimestamp(1, Timestamp.valueOf(tanggal+" 00:00:00"));
            st.setTimestamp(2, Timestamp.valueOf(tanggal2+" 23:59:59"));
            
            ResultSet rs = st.executeQuery();
            while(rs.next()){
                String data = rs.getString("poreference");
                // Both host properties must be set, since a null host makes contains throw a
                // NullPointerException inside the loop.
                if(data != null && (data.contains(host) || data.contains(host2))){
                    System.out.println("*********** machinehost1 : " + host);
                    System.out.println("*********** machinehost2 : " + host2);
                    // References without an underscore are dropped. For example, a reference
                    // X_1234_Y yields 1234, which is the value main compares POS ticket ids
                    // against.
                    if(data.split("_").length>1){
                    data = data.split("_")[1];
                    System.out.println("Data :" +  data);
                    dataErps.add(data);
                    }
                              
                }
                
            }
        } catch (SQLException ex) {
            logger.error(ex.getMessage(),ex);
            // Rethrown after logging, unlike getDataPos, so the caller stops instead of going on
            // with an incomplete list.
            throw new RuntimeException(ex);
        }finally{
            conManErp.logOff();
            conManPos.logOff();
        }
        return dataErps;
    }
    
    /**
     * Returns ids of POS tickets whose receipt datenew lies in the range, highest ticket id first;
     * rows with a null ticket id are skipped.
     */
    public List<String> getDataPos(String tanggal,String tanggal2){
        // The left joins keep tickets that have no closedcash match, but the where clause on
        // b.datenew drops tickets that have no receipt row; the selected host column is not read
        // below.
        String sql = "select a.ticketid as ticket,c.host as host from tickets a "
                + "left join receipts b ON b.id = a.id "
                + "left join closedcash c ON c.money = b.money "
                + "where b.datenew between ? and ? "
                + "order by a.ticketid desc";
        
        List<String> dataPos = new ArrayList<>();
        
        try {
            Connection conn = conManPos.logOn();
            PreparedStatement st = conn.prepareStatement(sql);
            st.setTimestamp(1, Timestamp.valueOf(tanggal+" 00:00:00"));
            st.setTimestamp(2, Timestamp.valueOf(tanggal2+" 23:59:59"));
            
            ResultSet rs = st.executeQuery();
            while(rs.next()){
                String data = rs.getString("ticket");
                if(data != null){
                    dataPos.add(data);
                              
                }
                
            }
        } catch (SQLException ex) {
            // Failures are only logged, so the method returns whatever rows were read before the
            // error, possibly none.
            logger.error(ex.getMessage(),ex);
        }finally{
            conManPos.logOff();
        }
        return dataPos;
    }
    
    /**
     * Builds the XML for one POS ticket id from two queries, ticket lines first and then payments.
     * Returns null if a SQLException or any other exception occurs, including a non-numeric id.
     * The first result row fills the header, the customer part, the first line and the cashier
     * login, and each later row adds one more m_aLine. The property values read below are written
     * into the XML as they are.
     */
    public String createXML(String id){
        
        String orgid = Property.getProperty("jms.inqueue");
        String customerid = Property.getProperty("customer.default.id");
        String pricelistid = Property.getProperty("price.listId");
        String cash = Property.getProperty("cash");
        String magcard =Property.getProperty("magcard");
        String paperin = Property.getProperty("paperin");
        String paperinkantor = Property.getProperty("paperin-kantor");
        
        
       
        // Each row is one ticket line joined with its receipt, cash session, tax line, product,
        // cashier and tax. x.rate is selected twice, as rate and as taxrate, so both aliases read
        // the same value. Ordering by line number makes the first row the lowest line.
        String sql = "select a.ticketid as ti, a.tickettype as tickettype,"
                + "e.line as line,e.product as product,g.category as category,"
                + "g.taxcat as taxcat,x.rate as rate,g.name as name,"
                + "g.pricesell as pricesell,e.units as units,e.price as price,"
                + "e.attributes as attributes,b.datenew as date_new,f.taxid as taxid,"
                + "x.name as taxes,x.category as taxcategory,x.rate as taxrate,"
                + "x.validfrom as validfrom,f.base as base,f.amount as amount,"
                + "h.name as kasir,d.host as machine,d.hostsequence as host,d.datestart as date_start,"
                + "d.dateend as date_end,a.id as ticket_id,b.money as money from tickets a "
                + "left join receipts b ON b.id = a.id "
                + "left join closedcash d ON d.money = b.money "
                + "left join ticketlines e ON e.ticket = a.id "
                + "left join taxlines f ON f.receipt = e.ticket "
                + "left join products g ON g.id = e.product "
                + "left join people h ON h.id = a.person "
                + "left join taxes t ON t.id=taxcat "
                + "left join taxes x ON f.taxid = x.id "
                + "where a.ticketId = ? "
                + "order by e.line ASC";
                
                System.out.println("##### SQL "+sql);

String xml = "";
String xml2 = "";
String xml3 = "";
String xml4 = "";
        try {
            Connection conn = conManPos.logOn();
            PreparedStatement st = conn.prepareStatement(sql);
            // id is trimmed and parsed; a non-numeric id throws NumberFormatException, which the
            // generic handler catches, so the method returns null.
            st.setInt(1, Integer.parseInt(id.trim()));
            
            ResultSet rs = st.executeQuery();
           // last holds the waiter-login element and last2 the payment elements built up so far;
           // both are appended near the end, in that order.
           String last = "";
           String last2 = "";
           // sum keeps the first line's units and sum2 the total units of all lines; sum2 stays 0
           // when the ticket has only one line, and the articlesCount choice below relies on that.
           double sum = 0;
           double sum2 = 0;
           double multiply = 0;
           double multiply2 = 0;
            
            
           
           // Only the first row is read here; when the query returns no row, xml, xml3, xml4 and
           // last stay empty.
           if(rs.next()){
                Properties properties = new Properties();
                try {
                    // The line's attributes blob is parsed as a Properties XML document; an
                    // IOException is logged and the line goes on with empty properties, so unitID
                    // is written as null.
                    properties.loadFromXML(new BufferedInputStream(rs.getBinaryStream("attributes")));
                } catch(IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
               
               // ini adalah unit yg diketahui
               multiply = rs.getDouble("units");
               
               // ini adalah harga per unit
               BigDecimal priceBD = new BigDecimal(rs.getDouble("pricesell")*0.909090909); 
               // new BigDecimal(double) keeps the exact binary value, and setScale then rounds
               // half up to 2 decimals. Example: a pricesell of 11000 times 0.909090909 gives
               // 9999.99999, which rounds to 10000.00.
               priceBD = priceBD.setScale(2,  RoundingMode.HALF_UP);
               
               
               
               // Tax per unit is the rounded price times the rate; a price of 10000.00 and a rate
               // of 0.1 give 1000.00.
               BigDecimal tax = new BigDecimal(priceBD.doubleValue() * rs.getDouble("rate")) ;
               tax  = tax.setScale(2,  RoundingMode.HALF_UP); 
               
               
               
             
               // priceTax is the sold price of the ticket line rounded to 2 decimals, taken as it
               // is rather than derived from pricesell.
               BigDecimal priceTax = new BigDecimal(rs.getDouble("price")); 
               priceTax  = priceTax.setScale(2,  RoundingMode.HALF_UP);
               
               // ini adalah subtotal dari unit * dgn harga
               BigDecimal subValue = new BigDecimal(priceBD.doubleValue() * multiply );
               // The subtotal uses the rounded unit price, not the raw one: 10000.00 times 2 units
               // gives 20000.00.
               subValue  = subValue.setScale(2,  RoundingMode.HALF_UP);
              
               
               
               System.out.println("*****double multiply : " + multiply );
               System.out.println("*****multiply=units : " + multiply );
               
               // Seeds the article count with the first line's units.
               sum = multiply;
               System.out.println("*****sum : " + sum);
               
               
             
               //mulai print XML ke ERP
              xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<entityDetail><type>ticket</type>"
                    + "<detail>"
                    + "<m_sActiveCash>"+rs.getString("money")+"</m_sActiveCash>"
                    + "<articlesCount></articlesCount>"
                    + "<organization>"+orgid+"</organization>"
                    + "<m_dDate>"+Util.getStringDateFromDate(rs.getTimestamp("date_new"), "dd/MM/yyyy HH:mm:ss")+"</m_dDate>"
                    + "<m_sId>"+rs.getString("ticket_id")+"</m_sId>"
                    + "<name>One Time Customer - "+rs.getInt("ti")+"</name>"
                    + "<subTotal>"+rs.getDouble("base")+"</subTotal>"
                    + "<tax>"+rs.getDouble("amount")+"</tax>"
                    + "<m_iTicketId>"+rs.getInt("ti")+"_1_na_"+Util.escapeXml(rs.getString("kasir"))+"</m_iTicketId>"
                    + "<tickettype>"+rs.getInt("tickettype")+"</tickettype>";
              // Machine host, price list and customer elements; every m_Customer attribute is
              // empty except id, which repeats the configured default customer id.
              xml3 =  "<machine-hostname>"+rs.getString("machine")+"</machine-hostname>"
                     + "<priceListID>"+pricelistid+"</priceListID>"
                     + "<customerId>"+customerid+"</customerId>"
                     + "<m_Customer  taxcustomerid=\"\" visible=\"\" card=\"\" " +
                "maxdebt=\"\" curdate=\"\" curdebt=\"\" firstname=\"\" " +
                "lastname=\"\" email=\"\" phone=\"\" phone2=\"\" fax=\"\" " +
                "address=\"\" address2=\"\" postal=\"\" city=\"\" region=\"\" " +
                "country=\"\" taxid=\"\" id=\""+customerid+"\"/>";
              // The value attribute is an unrounded double: a price of 11000, 2 units and a
              // taxrate of 0.1 give about 21999.99998. applicationOrder is always
              // Integer.MAX_VALUE, and several attributes hold the literal text null.
              xml4 = "<m_aLine " +
                            " multiply=\""+rs.getDouble("units")+"\"" +
                            " price=\""+priceBD+"\"" +
                            " priceTax=\""+priceTax+"\"" +
                            " productAttSetId=\"null\"" +
                            " productAttSetInstDesc=\"\"" +
                            " productAttSetInstId=\"null\"" +
                            " productCategoryID=\""+rs.getString("category")+"\"" +
                            " productID=\""+rs.getString("product")+"\"" +
                            " productName=\""+Util.escapeXml(rs.getString("name"))+"\"" +
                            " productTaxCategoryID=\""+rs.getString("taxcat")+"\"" +
                            " subValue=\""+subValue+"\"" +
                            " tax=\""+tax+"\"" +
                            " taxRate=\""+rs.getDouble("taxrate")+"\"" +
                            " m_iLine=\""+rs.getInt("line")+"\"" +
                            " value=\""+rs.getDouble("price")*0.909090909*rs.getDouble("units")*(1+rs.getDouble("taxrate"))+"\"" +
                            " unitID=\""+properties.getProperty("unidadId")+"\"" +
                            " discountValue=\"null\"" +
                            " discountRate=\"null\">" +
                            "<tax-line " +
                            " applicationOrder=\""+Integer.MAX_VALUE+"\"" +
                            " id=\""+rs.getString("taxid")+"\"" +
                            " name=\""+Util.escapeXml(rs.getString("taxes"))+"\"" +
                            " order=\"null\"" +
                            " parentID=\"null\"" +
                            " rate=\""+rs.getDouble("taxrate")+"\"" +
                            " taxCategoryID=\""+rs.getString("taxcategory")+"\"" +
                            " taxCustCategoryID=\"null\"" +
                            " validFrom=\""+ Util.getStringDateFromDate(rs.getTimestamp("validfrom"), "EEE MMM dd HH:mm:ss z yyyy")+"\"" +
                            " />" +
                            "</m_aLine>";
               // Only the first row's cashier name is used for the waiter login, escaped like the
               // other free-text values.
               last = "<waiter-login>"+Util.escapeXml(rs.getString("kasir"))+"</waiter-login>";
               
           }
           //looping untuk tikcetlines
           while(rs.next()){
               // multiply2 adds up the units of the second and later lines; with units 2, 3 and 1,
               // multiply2 ends at 4 and sum2 at 6.
               multiply2 = multiply2 + rs.getDouble("units");
               System.out.println("*****multiply2 = " + multiply2);
               
               sum2 = multiply2 + sum;
               System.out.println("*****sum2 =  " + sum2);
               // Each later row parses its own attributes, with the same fallback to empty
               // properties as the first row.
               Properties properties = new Properties();
                try {
                    properties.loadFromXML(new BufferedInputStream(rs.getBinaryStream("attributes")));
                } catch(IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
                
                //Ini adalah harga per Unit
               BigDecimal priceBD = new BigDecimal(rs.getDouble("pricesell")*0.909090909); 
               priceBD = priceBD.setScale(2,  RoundingMode.HALF_UP);
               
               // Uses the taxrate alias where the first row used rate; both read x.rate, so the
               // results match.
               BigDecimal tax = new BigDecimal(priceBD.doubleValue() * rs.getDouble("taxrate")) ;
               tax  = tax.setScale(2,  RoundingMode.HALF_UP); 
               
               BigDecimal priceTax = new BigDecimal(rs.getDouble("price")); 
               priceTax  = priceTax.setScale(2,  RoundingMode.HALF_UP);
               
               double units = rs.getDouble("units");
               //ini adalah subtotal dari unit * dgn harga
               BigDecimal subValue = new BigDecimal(priceBD.doubleValue() * units ); 
               subValue  = subValue.setScale(2,  RoundingMode.HALF_UP);
              //mulai print syntax ke XML
               xml4 = xml4 + "<m_aLine " +
                            " multiply=\""+rs.getDouble("units")+"\"" +
                            " price=\""+priceBD+"\"" +
                            " priceTax=\""+priceTax+"\"" +
                            " productAttSetId=\"null\"" +
                            " productAttSetInstDesc=\"\"" +
                            " productAttSetInstId=\"null\"" +
                            " productCategoryID=\""+rs.getString("category")+"\"" +
                            " productID=\""+rs.getString("product")+"\"" +
                            " productName=\""+Util.escapeXml(rs.getString("name"))+"\"" +
                            " productTaxCategoryID=\""+rs.getString("taxcat")+"\"" +
                            " subValue=\""+subValue+"\"" +
                            " tax=\""+tax+"\"" +
                            " taxRate=\""+rs.getDouble("taxrate")+"\"" +
                            " m_iLine=\""+rs.getInt("line")+"\"" +
                            " value=\""+rs.getDouble("price")*0.909090909*rs.getDouble("units")*(1+rs.getDouble("taxrate"))+"\"" +
                            " unitID=\""+properties.getProperty("unidadId")+"\"" +
                            " discountValue=\"null\"" +
                            " discountRate=\"null\">" +
                            "<tax-line " +
                            " applicationOrder=\""+Integer.MAX_VALUE+"\"" +
                            " id=\""+rs.getString("taxid")+"\"" +
                            " name=\""+Util.escapeXml(rs.getString("taxes"))+"\"" +
                            " order=\"null\"" +
                            " parentID=\"null\"" +
                            " rate=\""+rs.getDouble("taxrate")+"\"" +
                            " taxCategoryID=\""+rs.getString("taxcategory")+"\"" +
                            " taxCustCategoryID=\"null\"" +
                            " validFrom=\""+ Util.getStringDateFromDate(rs.getTimestamp("validfrom"), "EEE MMM dd HH:mm:ss z yyyy")+"\"" +
                            " />" +
                            "</m_aLine>";
           }
           // total is the first payment's amount and total2 the sum of the later payments;
           // grandtotal is their sum and is set only once a second payment exists.
           double total = 0;
           double total2 = 0;
           double grandtotal = 0;
           String transid = "";
           String end = "";
           // Payments are found through the ticket's receipt id, on the same connection, before it
           // is released in finally.
           String sql2 = "select c.payment as payment, c.cardtype as cardtype, c.transid as trans_id, c.notes as notes, c.total as total, c.change as change"
                        + " from payments c left join tickets a ON c.receipt = a.id where a.ticketid = ? ";
           System.out.println("$$$$$$$$ sql2 : " + sql2);
           PreparedStatement st2 = conn.prepareStatement(sql2);
           st2.setInt(1, Integer.parseInt(id.trim()));
           ResultSet rs2 = st2.executeQuery();
           // The first payment sets up the total, totalPaid and transactionID placeholders and
           // starts last2; with no payment row, xml2 stays empty and no total elements are
           // written.
           if(rs2.next()){
               
               total = rs2.getDouble("total");
               System.out.println("***************** total :" + total);
               transid = rs2.getString("trans_id");
               xml2  = "<total></total><totalPaid></totalPaid><transactionID></transactionID>";
               // A null trans_id is written as the text no ID.
               if(transid!=null){
               xml2 = xml2.replace("<transactionID></transactionID>", "<transactionID>"+rs2.getString("trans_id")+"</transactionID>");
               }else{
               xml2 = xml2.replace("<transactionID></transactionID>", "<transactionID>no ID</transactionID>");
               } 
               
               //ini untuk pembulatan angka
               BigDecimal dTotal = new BigDecimal(total); 
               dTotal = dTotal.setScale(2,  RoundingMode.HALF_UP);
               //ini untuk print total pertama
                if("magcard".equals(rs2.getString("payment"))){
                       // The payment type magcard maps to the magcard property id and carries the
                       // card type. paperin and paperin-kantor map to their own ids as vouchers,
                       // and any other type, null included, falls back to the cash id.
                       last2 = "<payment id=\""+magcard+"\""
                                +" notes=\"\" total=\""+dTotal+"\""
                                +" credit-card-type=\""+rs2.getString("cardtype")+"\""
                                +" number=\"\" "
                                +" name=\"Credit Card\""
                                +" expiration-date=\"\"/>";
                }else if("paperin".equals(rs2.getString("payment"))){
                    last2 = "<payment id=\""+paperin+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"Voucher\"/>";
                }else if("paperin-kantor".equals(rs2.getString("payment"))){
                    last2 = "<payment id=\""+paperinkantor+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"Voucher\"/>";
                } else {
                    last2 = "<payment id=\""+cash+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"cash\"/>";
                }
           }
           // buat looping yang kedua (rumusnya total + total2)
           while(rs2.next()){
               
               // Example: payments of 50000 and then 25000 give a total2 of 25000 and a grandtotal
               // of 75000.
               total2 = total2 + rs2.getDouble("total");
               grandtotal = total + total2;
               System.out.println("***************** grandtotal :" + grandtotal);
               //ini untuk pembulatan angka
               BigDecimal dTotal = new BigDecimal(rs2.getDouble("total")); 
               dTotal = dTotal.setScale(2,  RoundingMode.HALF_UP);
               // Same type mapping as for the first payment, appended so that payments appear in
               // query order.
               if("magcard".equals(rs2.getString("payment"))){
                       last2 = last2 + "<payment id=\""+magcard+"\""
                                +" notes=\"\" total=\""+dTotal+"\""
                                +" credit-card-type=\""+rs2.getString("cardtype")+"\""
                                +" number=\"\" "
                                +" name=\"Credit Card\""
                                +" expiration-date=\"\"/>";
                }else if("paperin".equals(rs2.getString("payment"))){
                    last2 = last2 + "<payment id=\""+paperin+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"Voucher\"/>";
                }else if("paperin-kantor".equals(rs2.getString("payment"))){
                    last2 = last2 + "<payment id=\""+paperinkantor+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"Voucher\"/>";
                } else {
                    last2 = last2 + "<payment id=\""+cash+"\""
                            +" notes=\"\" total=\""+dTotal+"\" name=\"cash\"/>";
                }
           }
           
           // Untuk melihat sum
            if(sum2 == 0.0){
               // One-line tickets fall back to sum; 2 units alone write articlesCount 2.0, because
               // the double is concatenated directly.
               xml = xml.replace("<articlesCount></articlesCount>", "<articlesCount>"+sum+"</articlesCount>");
           }else{
              xml = xml.replace("<articlesCount></articlesCount>", "<articlesCount>"+sum2+"</articlesCount>"); 
           }
           //Untuk melihat grandtotal
           if(grandtotal == 0){
               // With one payment, grandtotal stays 0, and the first payment's total is used for
               // both total and totalPaid; for example, 50000 becomes 50000.00.
               BigDecimal dTotal = new BigDecimal(total); 
               dTotal = dTotal.setScale(2,  RoundingMode.HALF_UP); 
               xml2 = xml2.replace("<total></total><totalPaid></totalPaid>", "<total>"+dTotal+"</total><totalPaid>"+dTotal+"</totalPaid>");
           }else{
               // With several payments, the combined amount fills both elements, so totalPaid
               // always equals total.
               BigDecimal dGTotal = new BigDecimal(grandtotal);
               dGTotal = dGTotal.setScale(2,  RoundingMode.HALF_UP);
               xml2 = xml2.replace("<total></total><totalPaid></totalPaid>", "<total>"+dGTotal+"</total><totalPaid>"+dGTotal+"</totalPaid>");
           }
           end = "</detail></entityDetail>";
           // The output's element order is header, totals, machine and customer, lines, waiter
           // login, payments and then the closing tags.
           xml = xml + xml2 + xml3 + xml4 + last + last2  + end;
           System.out.println("############ XML : "+xml);
           
        
        } catch (SQLException ex) {
            logger.error(ex.getMessage(),ex);
            // Any failure discards the partial XML, so main skips this ticket.
            xml = null;
        } catch (Exception ex){
            logger.error(ex.getMessage(),ex);
            xml = null;
        }finally{
             
        // Released on both success and failure, after both queries have run.
        conManPos.logOff();
        }
        return xml;
    }
    
    /**
     * Logs the full XML and hands it to MQClient; calls must come before MQClient.close in main.
     */
    public void sentJMS(String xml){
       logger.info("Send "+xml);
       MQClient.sendMessage(xml);
    }
    
    
    /**
     * Sets datetrx to dateacct on ERP payments with the given doctype and org id whose datetrx
     * equals the database's current date. Both arguments are concatenated into the SQL text, so
     * they must be numeric strings for the statement to run.
     */
    public void updateDatePay(String doctype,String orgid){
    Connection conn = conManErp.logOn();
        String sql = "update adempiere.c_payment set datetrx = dateacct where c_doctype_id ="+doctype+" and ad_org_id ="+orgid+" and datetrx = date(now())";
        try {
            Statement st = conn.createStatement();
            // The count of updated rows is ignored; a SQLException is only logged, and the
            // connection is released in finally.
            st.executeUpdate(sql);
        } catch (SQLException e) {
            logger.error(e.getMessage(),e);
        }finally{
            conManErp.logOff();
        }
    }
   
}
