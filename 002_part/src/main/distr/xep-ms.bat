@echo off
rem For the Microsoft JVM: runs com.ixrivia.xep.Driver with the arguments given.
jview /cp:p "%XEP_HOME%\XEP_JAR" /d:com.ixrivia.xep.CONFIG="%XEP_HOME%\xep.xml" com.ixrivia.xep.Driver %*
