/*
 * Reads a root JSON file whose keys IDL_0, IDL_1 and so on name per-service IDL JSON files, turns
 * each into a Service record of method names, parameter types and names and a has-return flag, and
 * writes a stub, a skeleton and an interface Java source for each service. main loads the root
 * file, initializes the logger, empties and recreates the three output folders and reads seven
 * text templates into static fields; it then parses every service before generating any files.
 * generateServiceFiles builds per-method code fragments and fills them into the templates with
 * String.format, so each template's placeholders must match the argument order used here. A
 * missing input file or unparsable JSON ends the program, while a file that cannot be written is
 * only logged.
 */
package org.qualevio.ev3.rmi.idlParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.qualevio.ev3.logger.CaDSEV3RobotLogLevel;
import org.qualevio.ev3.logger.CaDSEV3RobotLogger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A small IDL Parser to generate java files.
 */
public class CaDSIDLParser {

    /**
     * Output folders are relative to the working directory, and generateDirectories clears them on
     * every run.
     */
    private static final String srcFolderInterfaces = "src/main/java/org/qualevio/ev3/rmi/generated/cadSRMIInterface";
    private static final String srcFolderStub = "src/main/java/org/qualevio/ev3/rmi/generated/cadSRMIStub";
    private static final String srcFolderSkeleton = "src/main/java/org/qualevio/ev3/rmi/generated/cadSRMISkeleton";
    /**
     * Root IDL file, also read relative to the working directory; its IDL_n values are paths to
     * the per-service IDL files.
     */
    private static final String filePathForIDL = "IDL-root.json";

    /**
     * Template texts used as format strings; main must load them before generateServiceFiles runs.
     */
    private static String plainStub;
    private static String plainStubMethode;
    private static String plainInterface;
    private static String plainInterfaceMethode;
    private static String plainSkeleton;
    private static String plainSkeletonCaseCall;
    private static String plainSkeletonCaseRebind;

    public static void main(String[] args){
        System.out.println("[INFO] Start CaDS myRMI Interface Definition Language Compiler (CaIDLC)");

        // i counts IDL files and j counts functions within the current file; j is reset to 0 after
        // each file.
        int i = 0;
        int j = 0;
        JSONObject idlRootJson = getJSONObjectFromFile(filePathForIDL);

        // The templates are read after this init, so the failure logging in getStringOfFile runs
        // on an initialized logger.
        CaDSEV3RobotLogger.init(CaDSEV3RobotLogLevel.INFO,false,"");

        // Runs before any file is written, so output from earlier runs is removed first.
        generateDirectories();

        plainStub = getStringOfFile("IDL_Generator_Plain_Texts/PlainStub.txt");
        plainStubMethode = getStringOfFile("IDL_Generator_Plain_Texts/PlainStubMethode.txt");
        plainInterface = getStringOfFile("IDL_Generator_Plain_Texts/PlainInterface.txt");
        plainInterfaceMethode = getStringOfFile("IDL_Generator_Plain_Texts/PlainInterfaceMethode.txt");
        plainSkeleton = getStringOfFile("IDL_Generator_Plain_Texts/PlainSkeleton.txt");
        plainSkeletonCaseCall = getStringOfFile("IDL_Generator_Plain_Texts/PlainSkeletonCaseCall.txt");
        plainSkeletonCaseRebind = getStringOfFile("IDL_Generator_Plain_Texts/PlainSkeletonCaseRebind.txt");

        ArrayList<Service> services = new ArrayList<Service>();
        String name, function;
        JSONObject jsonObject;
        ArrayList<String> methodes;
        // These start as null and are replaced with fresh maps for each service, so no two Service
        // objects share a map.
        HashMap<String, ArrayList<String>> methodeParameterTypes = null;
        HashMap<String, ArrayList<String>> methodeParameterNames = null;
        HashMap<String, Boolean> methodeHasReturnType = null;
        Object parameter;
        /*
         * Parse the given IDL file to services and methodes.
         */
        while(null != (name = (String)idlRootJson.get("IDL_"+String.valueOf(i)))){
            jsonObject = getJSONObjectFromFile(name);
            // The service name comes from the ObjectName field inside the IDL file, not from its
            // file name.
            name = jsonObject.get("ObjectName").toString();
            methodes = new ArrayList<String>();
            methodeHasReturnType = new HashMap<String, Boolean>();
            methodeParameterNames = new HashMap<String, ArrayList<String>>();
            methodeParameterTypes = new HashMap<String, ArrayList<String>>();
            // As with services, functions are read from Function_0 upward until the first missing
            // index.
            while(null != (function = (String)jsonObject.get("Function_"+String.valueOf(j)))){
                // Only whether a return value key is present is kept; the return type text itself
                // is not stored.
                String returnType = (String)jsonObject.get("Return_Value_Function_"+String.valueOf(j));
                // Every function needs a Parameter_Function_j array, possibly empty; a missing
                // array leaves a null to cast and iterate.
                Iterator iterator = ((JSONArray)jsonObject.get("Parameter_Function_"+String.valueOf(j))).iterator();
                ArrayList<String> parameterTypes = new ArrayList<String>(),parameterNames = new ArrayList<String>();
                if(returnType != null){
                    methodeHasReturnType.put(function, Boolean.TRUE);
                }else{
                    methodeHasReturnType.put(function, Boolean.FALSE);
                }
                parameter = null;
                int number = 0;
                while (iterator.hasNext()) {
                    JSONObject json = (JSONObject) iterator.next();
                    // ArrayList.add at an index requires index <= size, so positions must fit the
                    // list as it grows: entries with positions 0, 1, 2 in that order give the list
                    // in that order, while a first entry with position 1 throws
                    // IndexOutOfBoundsException.
                    number = Integer.parseInt(json.get("position").toString());
                    parameterTypes.add(number, json.get("type").toString());
                    parameterNames.add(number, json.get("name").toString());
                }
                // A repeated function name overwrites its map entries here, while methodes below
                // keeps both names.
                methodeParameterNames.put(function, parameterNames);
                methodeParameterTypes.put(function, parameterTypes);
                methodes.add(function);
                j++;
            }
            // The Service keeps references to the maps just built; new maps are made for the next
            // file.
            services.add(new Service(name,methodes,methodeHasReturnType,methodeParameterTypes,methodeParameterNames));
            i++;
            j = 0;
        }

        /*
         * After parsing generate stub, interface and skeleton classes to each service.
         */
        for(Service service: services){
            // Each service is generated on its own; files of one service never depend on
            // another's.
            generateServiceFiles(service);
        }
        System.out.println("[INFO] End CaDS myRMI Interface Definition Language Compiler (CaIDLC)");
    }

    /**
     * Generates files following the name convention of skeleton class needed to work with the
     * adequate service.
     * @param service a container object parsed from a IDL file
     */
    private static void generateServiceFiles(Service service){
        StringBuffer funBuffer = new StringBuffer();
        String methode = null;
        ArrayList<String> parameterTypes = null;
        ArrayList<String> parameterNames = null;

        String caseBufferSkeleton = null;
        String caseBufferReply = null;
        String caseBufferSendReply = null;
        StringBuffer casesSkeleton = new StringBuffer();

        StringBuffer rebuildCases = new StringBuffer();
        StringBuffer rebuild = new StringBuffer();

        StringBuffer interfaceMethodes = new StringBuffer();
        StringBuffer singleInterfaceMethode = null;

        // i is the method's index within the service; the generated code uses it as the function
        // number in message keys and template placeholders.
        int i = 0;

        /*
         * Loops all over the methods and prepare the generating process.
         */
        for(Iterator<String> iterator = service.methodes.iterator(); iterator.hasNext();){
            methode = iterator.next();
            parameterTypes = service.methodeParameterTypes.get(methode);
            parameterNames = service.methodeParameterNames.get(methode);

            // Exactly one of the two outcomes is filled: a method with a return value gets reply
            // code, one without gets a socket close, and the other strings stay empty.
            String caseBufferClose = "";
            caseBufferReply = "";
            caseBufferSendReply = "";
            if(service.methodeHasReturnType.get(methode).booleanValue()){
                caseBufferReply = "rply.put(\"ReturnValue\", \"\" + returnValue); ";
                caseBufferSendReply = "sendAnswer(req.socket, rply);";
            }else{
                caseBufferClose = "req.socket.close();";
            }
            StringBuffer args = new StringBuffer();
            StringBuffer methodsSkeletonParameterExtraction = new StringBuffer();
            StringBuffer methodsSkeletonParameterMapping = new StringBuffer();
            StringBuffer methodsSkeletonParameterRebuild = new StringBuffer();
            StringBuffer methodsSkeletonParameterNamesRebuild = new StringBuffer();

            /*
            * Build the parameter list and the parameter code fragments of the method.
            */
            for(int j=0;j<parameterTypes.size();j++){
                // args becomes the Java parameter list; for types int and String with names a and
                // b it ends up as "int a ,String b".
                args.append(parameterTypes.get(j));
                args.append(" ");
                args.append(parameterNames.get(j));

                // Emits code that wraps parameter j as a JSON object with position, type and the
                // parameter variable as value, then adds it to an array named arr in the generated
                // stub method.
                methodsSkeletonParameterMapping.append("\n" +
                        "\t\tJSONObject parameter"+j+" = new JSONObject();\n");
                methodsSkeletonParameterMapping.append("\t\tparameter"+j+".put(\"position\", "+j+");\n");
                methodsSkeletonParameterMapping.append("\t\tparameter"+j+".put(\"type\", \""+parameterTypes.get(j)+"\");\n");
                methodsSkeletonParameterMapping.append("\t\tparameter"+j+".put(\"value\", "+parameterNames.get(j)+");\n");
                methodsSkeletonParameterMapping.append("\t\tarr.add(parameter"+j+");\n");

                // An int parameter is read from parameterMapInt; a parameter of any other type is
                // declared with the type the IDL gives and read from the request's parameter j.
                if(parameterTypes.get(j).equals("int")){
                    methodsSkeletonParameterExtraction.append(String.format("\t\t\t\tint %s = parameterMapInt.get(%dL);\n",parameterNames.get(j),j));
                }else{
                    methodsSkeletonParameterExtraction.append(String.format("\t\t\t\t%s %s = (%s) ((JSONObject) ((JSONArray) req.json.get(\"Parameter_For_Function_%d\")).get(%d)).get(\"value\");\n",parameterTypes.get(j),parameterNames.get(j),parameterTypes.get(j),i,j));
                }

                // For method 2 with a first parameter of type int this emits
                // toSend.put("Function_2parameter_0", "int").
                methodsSkeletonParameterRebuild.append(String.format("\t\t\ttoSend.put(\"Function_%dparameter_%d\", \"%s\");\n",i,j,parameterTypes.get(j)));

                // Builds the argument names for the generated call, "a ,b" in the example above;
                // no separator follows the last name.
                methodsSkeletonParameterNamesRebuild.append(parameterNames.get(j));
                if(j+1<parameterTypes.size()){
                    args.append(" ,");
                    methodsSkeletonParameterNamesRebuild.append(" ,");
                }
            }

            /*
             * Generate the methods codes for each class file.
             */
            funBuffer.append(String.format(plainStubMethode,methode,
                    args.toString(),methode,
                    methodsSkeletonParameterMapping.toString(),
                    i));
            funBuffer.append("\n");
            // plainSkeletonCaseCall receives the method name, its index, the extraction code, the
            // close code, the method name again, the argument names, and the reply and send code,
            // in that order.
            caseBufferSkeleton = String.format(plainSkeletonCaseCall,methode,i,
                    methodsSkeletonParameterExtraction.toString(),
                    caseBufferClose,
                    methode,
                    methodsSkeletonParameterNamesRebuild.toString(),
                    caseBufferReply,caseBufferSendReply);
            casesSkeleton.append(caseBufferSkeleton);
            casesSkeleton.append("\n");
            // The rebind case gets the method index, service name, method name and the
            // type-recording lines from the loop above.
            caseBufferSkeleton = String.format(plainSkeletonCaseRebind,i,service.name,methode,methodsSkeletonParameterRebuild.toString());
            rebuildCases.append(caseBufferSkeleton);
            rebuildCases.append("\n");
            singleInterfaceMethode = new StringBuffer();
            // The tab is prepended to the template itself, so it becomes part of the format string
            // and indents each interface method.
            singleInterfaceMethode.append(String.format("\t"+plainInterfaceMethode,methode,args.toString()));
            singleInterfaceMethode.append("\n");
            interfaceMethodes.append(singleInterfaceMethode);
            i++;
        }

        // The stub template takes the service name four times followed by all generated stub
        // methods.
        String serviceStub = String.format(plainStub,service.name,service.name,service.name,service.name,funBuffer.toString());

        /*
        * Writes the generated class codes to files.
        */
        File stub = new File(srcFolderStub+"/"+service.name+"Stub.java");
        printToFile(stub,serviceStub);

        // The skeleton template takes the service name eleven times, then the call cases and the
        // rebind cases.
        String servicesSkeleton = String.format(plainSkeleton,service.name,service.name,service.name,service.name,service.name,service.name,service.name,service.name,service.name,service.name,service.name,casesSkeleton.toString(),rebuildCases.toString());
        File skeleton = new File(srcFolderSkeleton+"/"+service.name+"Skeleton.java");
        printToFile(skeleton,servicesSkeleton);

        String servicesInterface = String.format(plainInterface,service.name,interfaceMethodes.toString());
        // The interface file name is the service name prefixed with I, for example IMotor.java for
        // a service named Motor.
        File interfaceFile = new File(srcFolderInterfaces+"/I"+service.name+".java");
        printToFile(interfaceFile,servicesInterface);
    }

    /**
     * Generates the required directories to use CaDS myRMI.
     */
    private static void generateDirectories(){
        Queue<File> directories = new LinkedList<File>();
        directories.add(new File(srcFolderInterfaces));
        directories.add(new File(srcFolderStub));
        directories.add(new File(srcFolderSkeleton));

        /*
        * Delete first the directories if they already exist.
        */
        for(Iterator<File> iterator = directories.iterator();iterator.hasNext();){
            // File.mkdir creates only the last folder of the path, so the parent folders must
            // already exist.
            File file = iterator.next();
            if(!file.exists()){
                file.mkdir();
            }else{
                // Only direct entries are deleted; a folder is removed only when empty, so delete
                // may do nothing and the following mkdir then finds it present.
                for(File old: file.listFiles()){
                    old.delete();
                }
                file.delete();
                file.mkdir();
            }
        }
    }

    /**
     * Tries to get a JSONObject from the given path.
     * @param path A path to a json file
     * @return a JSONObject which were contained from the file under the given path
     */
    private static JSONObject getJSONObjectFromFile(String path){
        FileReader reader = null;
        JSONObject jsonObject = null;

        // The reader is closed after parsing; on an error the program ends.
        try {
            reader = new FileReader(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        JSONParser jsonParser = new JSONParser();

        try {
            jsonObject = (JSONObject) jsonParser.parse(reader);
            reader.close();
        } catch (ParseException e) {
            e.printStackTrace();
            System.exit(-1);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }

        return jsonObject;
    }

    /**
     * Gets the content of a file under the given path as a String.
     * @param path A path to a file
     * @return The content of the file under the given path as a String
     */
    private static String getStringOfFile(String path){
        BufferedReader reader = null;
        StringBuffer stringBuffer = null;

        // Reads line by line and appends a newline after each, so the result always ends with a
        // newline and line endings become \n.
        File file = new File(path);
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;

            stringBuffer = new StringBuffer();
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line+"\n");
            }
        } catch (FileNotFoundException e) {
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSIDLParser.class.getSimpleName()+" -  FileNotFoundException "+ e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        } catch (IOException e) {
            // After a read error the program goes on and returns whatever lines were read before
            // it.
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSIDLParser.class.getSimpleName()+" -  IOException "+ e.getMessage());
            e.printStackTrace();
        }finally {
            try {
                // If the file could not be opened, the program has ended before this.
                reader.close();
            } catch (IOException e) {
                CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSIDLParser.class.getSimpleName()+" -  IOException "+ e.getMessage());
                e.printStackTrace();
            }
        }
        // The file was opened, so stringBuffer holds what was read of it.
        return stringBuffer.toString();
    }

    /**
     * A printing method that avoids exception catching.
     * @param f A File to be written
     * @param s The content the file will get as a string
     */
    private static void printToFile(File f, String s){
        try {
            // println adds a trailing line separator after the generated source; an existing file
            // is overwritten.
            PrintWriter printWriter = new PrintWriter(f);
            printWriter.println(s);
            printWriter.flush();
            printWriter.close();
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is only logged and skipped, and generation of the other
            // files goes on.
            CaDSEV3RobotLogger.log(CaDSEV3RobotLogLevel.DEBUG, CaDSIDLParser.class.getSimpleName()+" -  FileNotFoundException "+ e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Store service methods names and their parameter names as well as their parameter types
     */
    static class Service {
        /**
         * All fields are set once by the constructor and read by generateServiceFiles; methodes
         * keeps IDL order, which sets each method's index.
         */
        public final String name;
        public final ArrayList<String> methodes;
        public final HashMap<String,ArrayList<String>> methodeParameterTypes;
        public final HashMap<String,ArrayList<String>> methodeParameterNames;
        /**
         * Keyed by method name; TRUE when the IDL gives a return value key for that function.
         */
        public final HashMap<String, Boolean> methodeHasReturnType;

        Service(String name, ArrayList<String> methodes, HashMap<String, Boolean> methodeHasReturnType, HashMap<String,ArrayList<String>> methodeParameterTypes, HashMap<String,ArrayList<String>> methodeParameterNames){
            this.name = name;
            this.methodes = methodes;
            this.methodeParameterTypes = methodeParameterTypes;
            this.methodeParameterNames = methodeParameterNames;
            this.methodeHasReturnType = methodeHasReturnType;
        }
    }
}
