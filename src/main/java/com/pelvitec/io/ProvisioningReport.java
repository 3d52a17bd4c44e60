/*
 * Builds and renders a device provisioning record kept in an IntKeyedMap under numeric keys.
 * create stores the fixed fields (type 1 under key 1, middleware, version and schema list) through
 * the private constructor. It then adds device, network and timezone values, skipping optional
 * ones that are null or -1. buildReport reads a subset of those keys back into labelled text,
 * which toString and toCsv produce with different delimiters.
 */
package com.pelvitec.io;

import com.pelvitec.util.IntKeyedMap;

import java.util.ArrayList;
import java.util.List;

/**
 * User provisioning information
 */
public final class ProvisioningReport extends IntKeyedMap
{
    /**
     * Wraps an existing property map; such a report may lack key 1, in which case getType falls
     * back to 3.
     */
    public ProvisioningReport(IntKeyedMap properties)
    {
        super(properties);
    }
    
    /**
     * Create a new provisioning report
     * 
     * @return A populated provisioning report
     */
    public static ProvisioningReport create(String middleware, String version,
    		                                List schemas,  
                                            String msisdn, String os, String vendor, String model,
                                            String deviceVersion, String imei, String provisioningId, String locale,
                                            String imsi, String bbPin, String ip, int port, String updateTrigger,
                                            String homeMCCMNC, long helloRandomised, int dormancyTimeout, 
                                            long lteDormancyTimeout, 
                                            int timezoneOffset, String timezoneIdentified,
                                            boolean validationEnabled,
                                            String schemaVersion)
    {
        // Keys 1, 2, 3 and 200 are written by the private constructor before the fields below.
        ProvisioningReport report = new ProvisioningReport(middleware, version, schemas);
        
        // os, vendor, model, deviceVersion, homeMCCMNC, imsi and msisdn are stored even when null;
        // the other strings are skipped when null.
        report.put(6, os);
        report.put(102, vendor);
        report.put(103, model);
        report.put(7, deviceVersion);
        report.put(112, homeMCCMNC);
        
        
        if (imei != null)
            report.put(104, imei);
        
        // Numbers are stored boxed; key 113 is read back as the Host ID line of the report.
        report.put(113, Long.valueOf(helloRandomised));
        report.put(114, Integer.valueOf(dormancyTimeout));
        
        if (provisioningId != null)
            report.put(5, provisioningId);
        
        if (locale != null)
            report.put(106, locale);
       
        report.put(8, imsi);
        
        if (bbPin != null)
        	report.put(110, bbPin);
        
        report.put(105, msisdn);
        
        if (ip != null)
            report.put(107, ip);
        
        // -1 marks a missing port, and likewise a missing LTE dormancy timeout below.
        if (port != -1)
            report.put(108, Integer.valueOf(port));
        
        if (updateTrigger != null)
            report.put(111, updateTrigger);
        
        report.put(116, Integer.valueOf(timezoneOffset));
        
        if (timezoneIdentified != null)
        	report.put(115, timezoneIdentified);
        
        // Stored only when true, so a disabled setting leaves key 117 absent.
        if(validationEnabled)
        	report.put(117, Boolean.valueOf(validationEnabled));
        
        if (lteDormancyTimeout != -1)
        	report.put(118, Long.valueOf(lteDormancyTimeout));
        
        if (schemaVersion != null)
        	report.put(202, schemaVersion);
        
        return report;
    }
    
    private String buildReport(String labelValueDelimeter, String itemDelimeter)
    {
        StringBuffer buffer = new StringBuffer();
        
        // The first item joins keys 152 and 5 with a slash, each replaced by NA when
        // getStringValue returns null; create does not set key 152.
        buffer.append("Brand/provisioning").
               append(labelValueDelimeter).append(getStringValue(152) != null ? getStringValue(152) : "NA").
               append("/").append(getStringValue(5) != null ? getStringValue(5) : "NA");
        buffer.append(itemDelimeter);
        
        buffer.append("OS").
               append(labelValueDelimeter).append(getString(6, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("OS_VERSION").
               append(labelValueDelimeter).append(getString(7, "NA"));
        buffer.append(itemDelimeter);
        
        // VENDOR, and PROVISIONING_ID further down, have no NA fallback, unlike their neighbours.
        buffer.append("VENDOR").
               append(labelValueDelimeter).append(getStringValue(102));
        buffer.append(itemDelimeter);
        
        buffer.append("MODEL").
               append(labelValueDelimeter).append(getString(103, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("IMSI").
               append(labelValueDelimeter).append(getString(112, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("IMEI").
               append(labelValueDelimeter).append(getString(104, "NA"));
        buffer.append(itemDelimeter);
        
        // Any boxed integral type is widened to long; another type or a missing key prints 0.
        Object val = get(113);
        long hostID = 0;
        if (val instanceof Long)
        	hostID = ((Long)val).longValue();
        else if (val instanceof java.lang.Integer)
        	hostID = ((java.lang.Integer)val).intValue();
        else if (val instanceof java.lang.Short)
        	hostID = ((java.lang.Short)val).shortValue();
        else if (val instanceof java.lang.Byte)
        	hostID = ((java.lang.Byte)val).byteValue();
        
        buffer.append("Host ID").
               append(labelValueDelimeter).append(hostID);
        buffer.append(itemDelimeter);
        
        buffer.append("MSISDN").
               append(labelValueDelimeter).append(getString(105, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("LOCALE").
               append(labelValueDelimeter).append(getString(106, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("IP").
               append(labelValueDelimeter).append(getString(107, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("Port").
               append(labelValueDelimeter).append(getInt(108, 0));
        buffer.append(itemDelimeter);
        
        buffer.append("Trigger").
               append(labelValueDelimeter).append(getInt(109, 0));
        buffer.append(itemDelimeter);

        buffer.append("DORMANCY_TIMEOUT").
        	   append(labelValueDelimeter).append(getInt(114, 0));
        buffer.append(itemDelimeter);
        
        buffer.append("LTE dormancy timeout").
        	   append(labelValueDelimeter).append(getInt(118, 0));
        buffer.append(itemDelimeter);
        
        buffer.append("TIMEZONE_ID").
        	   append(labelValueDelimeter).append(getString(115, "NA"));
        buffer.append(itemDelimeter);
        
        buffer.append("TIMEZONE").
        	   append(labelValueDelimeter).append(getInt(116, 0));
        buffer.append(itemDelimeter);
        
        buffer.append("Validation Enabled").
        	   append(labelValueDelimeter).append(getBoolean(117));
        buffer.append(itemDelimeter);
        
        buffer.append("PROVISIONING_ID").
        	   append(labelValueDelimeter).append(getStringValue(5));
        buffer.append(itemDelimeter);
        
        buffer.append("VERSION").
               append(labelValueDelimeter).append(getString(3, "NA"));
        buffer.append(itemDelimeter);
        
        // The last item is not followed by itemDelimeter, so the text ends with its value.
        buffer.append("Schema version").
        	   append(labelValueDelimeter).append(getString(202, "NA"));
        
        return buffer.toString();
    }
    
    /**
     * Reports made by create hold 1 under key 1; 3 is returned only when the key is missing.
     */
    public final short getType() {
        return getShort(1, (short) 3);
    }
    
    public final List getSchemaList() {
        return getList(200);
    }
    
    /**
     * Both delimiters are commas, so labels and values alternate in one row, as in
     * OS,<os>,OS_VERSION,<version>,...
     */
    public final String toCsv() {
        return buildReport(",", ",");
    }
    
    @Override
    public final String toString() {
        // Renders each item as label: value, with items separated by single spaces.
        return buildReport(": ", " ");
    }
    
    /**
     * Protocol types declared by default
     */
    private static List supportedTypes = new ArrayList();
    
    private ProvisioningReport(String middleware, String version, List schemas)
    {
        put(1, new Short((short)1));
        put(2, middleware);
        put(3, version);
        put(200, schemas);
    }
    
    /**
     * Lists the same four protocol ids that the stream wrapping in MultiplexTransport handles.
     */
    static
    {
        supportedTypes.add(new Short(TransportHeader.DEFLATE_PROTOCOL));
        supportedTypes.add(new Short(TransportHeader.DES_PROTOCOL));
        supportedTypes.add(new Short(TransportHeader.MPTDES_PROTOCOL));
    	supportedTypes.add(new Short(TransportHeader.MPDES_PROTOCOL));
    }

}
