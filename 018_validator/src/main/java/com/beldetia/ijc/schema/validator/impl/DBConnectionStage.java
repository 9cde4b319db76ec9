/*
 * Opens a connection to the database described by a project file and a set of connection
 * properties. execute reads the File and Properties from its input list into fields, and two
 * critical steps then work on them in order: the first adjusts the properties when the database is
 * local, the second decrypts them, creates a data source and a database platform, and tests a
 * connection. On success the stage's value is a list of the properties and the platform.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.InitializationException;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.df.localdb.api.ProjectDatabase;
import com.im.df.localdb.api.ProjectDatabaseSupport;
import com.im.ijcs.api.util.CryptoUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public class DBConnectionStage extends AbstractStage<List<?>> {

    /**
     * Both fields are set by execute and read by the steps, which work on this same Properties
     * object.
     */
    private File ijsFile;
    private Properties props;

    public DBConnectionStage(String name) {
        super(name);
        initSteps();
    }

    private void initSteps() {
        addStep(new AddPropertiesForDerby("Add properties for Derby", true));
        addStep(new ConnectToDB("Connect to database", true));
    }

    @Override
    public StageResult execute() {
        List<?> values = getInput();
        // Input order is fixed: the project file at index 0, the connection properties at index 1.
        ijsFile = (File)values.get(0);
        props   = (Properties)values.get(1);

        List<StepResult> results = new ArrayList<>();

        ElementResult.Type type = runSteps(results);

        StepResult lastResult = results.get(results.size() - 1);
        String message = getResultMessage(type, lastResult,
                "Successfully connected to database", "Could not connect to database");
        // The value is taken from the last step result, so on full success it is the list holding
        // props and the platform.
        return new SimpleStageResult(type, message, lastResult.getValue(), results);
    }

    private class AddPropertiesForDerby extends AbstractStep<Void> {

        public AddPropertiesForDerby(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // Boolean.valueOf gives true only for "true" in any case; a missing property yields
            // false and the properties are left unchanged.
            Boolean isLocal = Boolean.valueOf(props.getProperty("database.local"));
            if (isLocal) {
                File ijsFileNorm = FileUtil.normalizeFile(ijsFile);
                FileObject ijs = FileUtil.toFileObject(ijsFileNorm);
                ProjectDatabase pd = ProjectDatabaseSupport.findProjectDatabase(ijs);
                // The connection details are fixed using the name of the folder holding the file,
                // for example "proj" for proj/data.ijs; this relies on the file resolving to a
                // FileObject and a project database being found.
                pd.fixConnectionDetails(props, ijs.getParent().getNameExt());
            }
            return SimpleStepResult.successResult("Properties adjusted", props);
        }
    
    }

    private class ConnectToDB extends AbstractStep<Void> {

        public ConnectToDB(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // Decrypt encrypted connection properties before connecting to the db.
            CryptoUtils.decryptProperties(props);
            // Find the data source factory for these properties
            DataSourceFactory dsFactory = DataSourceFactory.findDataSourceFactory(props);

            if (dsFactory == null) {
                return SimpleStepResult.failResult("Data source not registered", props);
            }
            BaseDataSource dataSource   = dsFactory.createDataSource(props);
            DatabasePlatform databasePlatform;
            try {
                // The platform is created before the connection test, so a platform error is
                // reported even when the database is reachable.
                databasePlatform = AbstractDatabasePlatform.create(dataSource);
            } catch (InitializationException ex) {
                return SimpleStepResult.failResult("Could not create DatabasePlatform", ex, props);
            }
            try {
                // Both exception types are turned into a failed result that keeps the exception
                // and the properties.
                dataSource.canGetConnectionReportingException();
            } catch (SQLException|IllegalArgumentException ex) {
                return SimpleStepResult.failResult("Could not connect to database", ex, props);
            }

            return SimpleStepResult.successResult("Connected to DB", List.of(props, databasePlatform));
        }

    }

}
