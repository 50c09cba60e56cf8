package com.talrotix;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GenericRecord;
import com.gpudb.Type;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The proc's start: exports the proc's input table to a JDBC target when there is one, and
 * otherwise imports the rows of a JDBC source query into a table.
 */
public class GenericJdbcConnector
{
    private static final Logger logger = LogManager.getLogger(GenericJdbcConnector.class);

    public static void main(String[] args) throws Exception
    {
        ProcData procData = ProcData.get();
        Map<String, String> requestInfo = procData.getRequestInfo();
        Map<String, String> requestParams = new HashMap<>(procData.getParams());
        // Every bad record of this run carries the same uuid.
        requestParams.put("uuid", UUID.randomUUID().toString());

        int rankNumber = Integer.parseInt(requestInfo.get("rank_number"));
        int tomNumber = Integer.parseInt(requestInfo.get("tom_number"));
        GPUdb gpudb = new GPUdb(requestInfo.get("head_url"));
        String query = requestParams.get("remote_query");
        DataImportTask.TaskResult result;

        if (procData.getInputData().getTableCount() > 0)
        {
            long rowCount = procData.getInputData().getTable(0).getSize();
            result = new DataExportTask(logger, gpudb, rankNumber, tomNumber, query, 0, 0, rowCount - 1, requestParams).call();
        }
        else
        {
            int batchSize = Integer.parseInt(requestParams.getOrDefault("batch_size", "200000"));
            int fetchSize = Integer.parseInt(requestParams.getOrDefault("fetch_size", String.valueOf(batchSize)));
            String tableName = requestParams.get("table_name");
            String badRecordTableName = requestParams.get("bad_record_table_name");

            Type targetTableType = Type.fromTable(gpudb, tableName);
            BulkInserter<GenericRecord> bulkInserter = new BulkInserter<>(gpudb, tableName, targetTableType, batchSize, null);
            Type badRecordType = null;
            BulkInserter<GenericRecord> badRecordBulkInserter = null;

            if (badRecordTableName != null && !badRecordTableName.isEmpty())
            {
                badRecordType = Type.fromTable(gpudb, badRecordTableName);
                badRecordBulkInserter = new BulkInserter<>(gpudb, badRecordTableName, badRecordType, batchSize, null);
            }

            result = new DataImportTask(logger, gpudb, rankNumber, tomNumber, Collections.singletonList(query), 0, targetTableType, badRecordType, fetchSize, batchSize, null, tableName, badRecordTableName,
                    "true".equalsIgnoreCase(requestParams.get("dry_run")), "abort".equalsIgnoreCase(requestParams.get("error_handling")), bulkInserter, badRecordBulkInserter, requestParams).call();

            // The task hands over its last partial batch; the inserters write it here.
            bulkInserter.flush();
            if (badRecordBulkInserter != null)
            {
                badRecordBulkInserter.flush();
            }
        }

        procData.getResults().put("rows_inserted", result.rowsInserted);
        procData.getResults().put("rows_skipped", result.rowsSkipped);
        procData.getResults().put("errors", result.errors);
        procData.complete();
    }

    /**
     * Connects to the JDBC source or target of the request. A driver jar from the server's file
     * store is downloaded to a temporary file, which is added to filesToClear.
     */
    static Connection createJdbcConnection(GPUdb gpudb, Map<String, String> requestParams, List<String> filesToClear) throws Exception
    {
        String url = requestParams.get("jdbc_url");
        String driverClassName = requestParams.get("jdbc_driver_class_name");
        String driverJarPath = requestParams.get("jdbc_driver_jar_path");
        Properties properties = new Properties();

        if (requestParams.get("user") != null)
        {
            properties.setProperty("user", requestParams.get("user"));
        }
        if (requestParams.get("password") != null)
        {
            properties.setProperty("password", requestParams.get("password"));
        }

        if (driverJarPath == null || driverJarPath.isEmpty())
        {
            if (driverClassName != null && !driverClassName.isEmpty())
            {
                Class.forName(driverClassName);
            }
            return DriverManager.getConnection(url, properties);
        }

        // Listed before the download, so that a failed download leaves no file behind either.
        Path jarFile = Files.createTempFile("jdbc-driver", ".jar");
        filesToClear.add(jarFile.toString());
        Files.write(jarFile, gpudb.downloadFile(driverJarPath));

        // DriverManager hands out no driver from another class loader, so the connection is
        // made through the loaded driver itself.
        ClassLoader loader = new URLClassLoader(new URL[] { jarFile.toUri().toURL() }, GenericJdbcConnector.class.getClassLoader());
        Driver driver = (Driver) Class.forName(driverClassName, true, loader).getDeclaredConstructor().newInstance();
        return driver.connect(url, properties);
    }

    static void clearFiles(List<String> filesToClear)
    {
        for (String file : filesToClear)
        {
            try
            {
                Files.deleteIfExists(Paths.get(file));
            }
            catch (Exception e)
            {
                logger.warn("Could not remove file " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * Integral number text in any form ("42", "42.0", "4.2E+1") gives the plain integer text
     * ("42"); anything else gives null.
     */
    static String normalizeIntegralValue(String value)
    {
        try
        {
            return new BigDecimal(value).toBigIntegerExact().toString();
        }
        catch (NumberFormatException | ArithmeticException e)
        {
            return null;
        }
    }
}
