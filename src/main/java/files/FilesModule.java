/*
 * Fills the public filesDataSchema from the bundled files_data_schema.xml as soon as the module is
 * constructed, passing the stream to a DataSchemaLoader with an empty optional argument.
 */
package files;

import common.db.schema.DataSchema;
import common.db.schema.DataSchemaLoader;

import config.Schema;

import java.io.InputStream;
import java.util.Optional;

public class FilesModule {
    public final DataSchema filesDataSchema = new DataSchema();

    public FilesModule() {
        loadFilesDataSchema();

    }

    public void loadFilesDataSchema(){
        // The path is resolved from the classpath root through Schema.class.
        InputStream dataSchemaIs = Schema.class.getResourceAsStream("/files/config/files_data_schema.xml");
        DataSchemaLoader dataSchemaLoader = new DataSchemaLoader(filesDataSchema);
        dataSchemaLoader.load(dataSchemaIs, Optional.empty());
    }

}
