@echo off
rem Applies an XSLT stylesheet, then formats the result: runs com.ixrivia.xep.JAXPDriver with the arguments given.
"%JAVA_HOME%\bin\java" -cp "%XEP_HOME%\XEP_JAR;%XEP_HOME%\lib\*" -Dcom.ixrivia.xep.CONFIG="%XEP_HOME%\xep.xml" com.ixrivia.xep.JAXPDriver %*
