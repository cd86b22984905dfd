#!/usr/bin/env bash
# Upload servers for trying the app's export upload on this machine: real FTP / FTPS (explicit and
# implicit) and SFTP servers (Apache FtpServer, Apache SSHD, from Maven Central) on localhost with a
# made account (stubs/ftp/standin/ftp/UploadServers.java says what they do).
#
#   bash stubs/ftp/serve.sh [--dir DATA] [--user NAME] [--password PW] [--ftp PORT]
#                           [--ftps-implicit PORT] [--sftp PORT]
#
# Defaults: files in target/ftp-data (folder uploads inside), user ecg, password ecg-upload,
# FTP + FTPS explicit on 2121, FTPS implicit on 2990, SFTP on 2222. Ctrl+C stops them.
set -euo pipefail
cd "$(dirname "$0")/../.."
mkdir -p target
mvn -q -B ${MVN_ARGS:-} dependency:build-classpath -DincludeScope=test \
    -DincludeGroupIds=org.apache.ftpserver,org.apache.mina,org.apache.sshd,org.slf4j \
    -Dmdep.outputFile=target/ftp-servers.classpath
exec java -cp "$(cat target/ftp-servers.classpath)" stubs/ftp/standin/ftp/UploadServers.java "$@"
