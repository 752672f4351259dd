/*
 * Generates JAX-RS source code from an OpenAPI definition file with the openapi-generator
 * "jaxrs-spec" generator, using the templates in a caller-given directory. The caller fills an
 * Options bean and passes it to generate, which reads all six fields, builds one
 * CodegenConfigurator from them and runs a DefaultGenerator that writes the files into the output
 * folder.
 */
package org.talend.apifirst.core.generator;

import java.io.File;

import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;

public class OpenApiClassGenerator {

    public static void generate(Options options) {
        // The API and model packages come from the base package, e.g. "com.acme" gives
        // "com.acme.api" and "com.acme.model". Spec validation is off, so the spec is not checked
        // before generation. The talendJob* and apiContractFileName entries are not generator
        // switches but extra values handed to the templates.
        CodegenConfigurator codegenConfigurator = new CodegenConfigurator()
            .setInputSpec(options.apiDefinitionFile)
            .setGeneratorName("jaxrs-spec")
            .setTemplateDir(options.templateDir)
            .setOutputDir(options.genFolderPath)
            .setInvokerPackage(options.openapiPackageName)
            .setApiPackage(options.openapiPackageName + ".api")
            .setModelPackage(options.openapiPackageName + ".model")
            .setValidateSpec(false)
            .addAdditionalProperty("useSwaggerAnnotations", false)
            .addAdditionalProperty("useJakartaEe", true)
            .addAdditionalProperty("interfaceOnly", false)
            .addAdditionalProperty("useBeanValidation", false)
            .addAdditionalProperty("dateLibrary", "java8")
            .addAdditionalProperty("talendJobPackage", options.jobPackageName)
            .addAdditionalProperty("talendJobOpenApiPackage", options.openapiPackageName)
            .addAdditionalProperty("talendJobClassName", options.jobClassName)
            .addAdditionalProperty("apiContractFileName", getShortFileName(options.apiDefinitionFile));

        // toClientOptInput binds the configuration and the input spec, and generate then writes
        // the source files into genFolderPath.
        new DefaultGenerator()
            .opts(codegenConfigurator.toClientOptInput())
            .generate();
    }

    /**
     * Keeps only the last path segment, e.g. "/work/specs/orders.yaml" gives "orders.yaml", so the
     * templates receive the bare contract file name.
     */
    private static String getShortFileName(String absoluteFileName) {
        return new File(absoluteFileName).getName();
    }

    /**
     * Mutable holder with no defaults: generate uses each value exactly as set.
     */
    public static class Options {

        private String apiDefinitionFile;
        private String templateDir;
        private String genFolderPath;
        private String openapiPackageName;
        private String jobPackageName;
        private String jobClassName;

        public String getApiDefinitionFile() {
            return apiDefinitionFile;
        }

        public void setApiDefinitionFile(String apiDefinitionFile) {
            this.apiDefinitionFile = apiDefinitionFile;
        }

        public String getTemplateDir() {
            return templateDir;
        }

        public void setTemplateDir(String templateDir) {
            this.templateDir = templateDir;
        }

        public String getGenFolderPath() {
            return genFolderPath;
        }

        public void setGenFolderPath(String genFolderPath) {
            this.genFolderPath = genFolderPath;
        }

        public String getOpenapiPackageName() {
            return openapiPackageName;
        }

        public void setOpenapiPackageName(String openapiPackageName) {
            this.openapiPackageName = openapiPackageName;
        }

        public String getJobPackageName() {
            return jobPackageName;
        }

        public void setJobPackageName(String jobPackageName) {
            this.jobPackageName = jobPackageName;
        }

        public String getJobClassName() {
            return jobClassName;
        }

        public void setJobClassName(String jobClassName) {
            this.jobClassName = jobClassName;
        }
    }
}
