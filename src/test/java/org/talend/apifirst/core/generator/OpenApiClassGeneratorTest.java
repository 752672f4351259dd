/*
 * Runs OpenApiClassGenerator on a small contract written to a temporary folder. It checks that an
 * API source and a model source are written under the chosen package.
 */
package org.talend.apifirst.core.generator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenApiClassGeneratorTest {

    @Test
    void generatesApiAndModelSourcesUnderThePackage(@TempDir Path dir) throws IOException {
        Path contract = dir.resolve("pets.yaml");
        Files.writeString(contract, """
                openapi: 3.0.3
                info: {title: Pets, version: '1'}
                paths:
                  /pets:
                    get:
                      operationId: listPets
                      responses:
                        '200':
                          description: ok
                          content: {application/json: {schema: {type: array, items: {$ref: '#/components/schemas/Pet'}}}}
                components:
                  schemas:
                    Pet: {type: object, properties: {name: {type: string}}}
                """);
        // The options give the contract file, the output folder and the base package, and the api
        // and model subpackages go under that package.
        OpenApiClassGenerator.Options options = new OpenApiClassGenerator.Options();
        options.setApiDefinitionFile(contract.toString());
        options.setGenFolderPath(dir.resolve("gen").toString());
        options.setOpenapiPackageName("org.example.pets");

        OpenApiClassGenerator.generate(options);

        // Sources land under src/gen/java inside the output folder. PetsApi.java must hold the
        // listPets operation id, and the Pet schema must become model/Pet.java.
        Path sources = dir.resolve("gen/src/gen/java/org/example/pets");
        String api = Files.readString(sources.resolve("api/PetsApi.java"));
        assertTrue(api.contains("package org.example.pets.api;") && api.contains("listPets"), api);
        assertTrue(Files.readString(sources.resolve("model/Pet.java")).contains("package org.example.pets.model;"));
    }
}
