@echo off
rem Usage: <script> NEGATIVE POSITIVE
rem Writes POSITIVE from NEGATIVE through the exported curves, with ImageMagick's convert from PATH.
rem The curves are the line after these five, read from this file.
for /f "usebackq skip=5 delims=" %%a in ("%~f0") do convert "%~1" %%a "%~2" & goto :eof
