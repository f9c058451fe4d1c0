#!/usr/bin/env bash
# Android libraries come as AARs, and their POMs name each other as jars. For every jar that Maven
# cannot find, this fetches the AAR and writes its classes (with any libs/*.jar) as that jar beside
# it in the local repository, so Maven puts it on the class path. Run from anywhere; idempotent.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$(mvn -B -q -Dstyle.color=never help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed "s/\x1b\[[0-9;]*m//g")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
for round in 1 2 3 4 5 6; do
    missing=$(mvn -B dependency:resolve -DincludeScope=test 2>&1 \
        | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | grep -v '^com.td:' | sort -u \
        | while IFS=: read -r g a _ v; do
            [ -f "$repo/${g//.//}/$a/$v/$a-$v.jar" ] || echo "$g:$a:$v"
          done) || true
    [ -z "$missing" ] && exit 0
    for gav in $missing; do
        IFS=: read -r g a v <<< "$gav"
        dir="$repo/${g//.//}/$a/$v"
        mvn -B -q -Dmaven.ext.class.path= dependency:get -Dtransitive=false -Dartifact="$g:$a:$v:aar"
        rm -rf "$work/x" && mkdir -p "$work/x/classes"
        unzip -qq -o "$dir/$a-$v.aar" 'classes.jar' 'libs/*.jar' -d "$work/x" || true
        for jar in "$work/x/classes.jar" "$work/x"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$work/x/classes" && unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
        done
        (cd "$work/x/classes" && jar cf "$dir/$a-$v.jar" .)
        rm -f "$dir/$a-$v.jar.lastUpdated"
        echo "$a-$v.jar>central=" >> "$dir/_remote.repositories"
        echo "aar as jar: $gav"
    done
done
echo "AARs still missing after several rounds" >&2
exit 1
