@echo off
rem Formats XSL-FO documents: runs com.ixrivia.xep.Driver with the arguments given.
"%JAVA_HOME%\bin\java" -cp "%XEP_HOME%\XEP_JAR;%XEP_HOME%\lib\*" -Dcom.ixrivia.xep.CONFIG="%XEP_HOME%\xep.xml" com.ixrivia.xep.Driver %*
