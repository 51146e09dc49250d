#!/bin/sh
# Stand-in for the command-line tool (CLI) that CloudifyRepositoryStub runs: that tool commands other
# machines and is not rebuilt here.
# It connects to nothing: it takes one argument, commands separated by ';', and prints for each
# the command and its argument; for an install it also prints the files of the recipe folder.
IFS=';'
for command in $1; do
    name=${command%% *}
    argument=${command#* }
    echo "$name $argument"
    case $name in
        install-application|install-service) ls "$argument" ;;
    esac
done
exit 0
