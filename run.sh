#!/bin/bash
# Runs the app's tests (`bash run.sh test`) or the app (`bash run.sh start`) against the stub server
# (stubs/server/StubServer.java), which stands in for the book API, file store, log backend and
# dictionary site. Arguments after test/start are added to that mvn command; any other arguments are
# passed to mvn as they are.
cd "$(dirname "$0")" || exit 1
RUN=.stub-run
mkdir -p "$RUN"
echo "127.0.0.1 api.bookreader.example api.backend.example dict.youdao.com" > "$RUN/hosts"
if [ ! -f "$RUN/stub.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -storetype PKCS12 -keystore "$RUN/stub.p12" \
        -storepass changeit -keypass changeit -dname CN=api.bookreader.example \
        -ext SAN=dns:api.bookreader.example,dns:api.backend.example,dns:dict.youdao.com -validity 3650 || exit 1
fi

java stubs/server/StubServer.java "$RUN/stub.p12" changeit > "$RUN/stub.log" 2>&1 &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null; wait $STUB_PID 2>/dev/null' EXIT

for i in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
        break
    fi
    if ! kill -0 $STUB_PID 2>/dev/null || [ "$i" = 60 ]; then
        echo "stub server did not start:"; cat "$RUN/stub.log"; exit 1
    fi
    sleep 0.5
done

case "$1" in
    test) mvn -B test "${@:2}" ;;
    start) mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "${@:2}" ;;
    *) mvn "$@" ;;
esac
STATUS=$?

echo "----- stub server log ($RUN/stub.log) -----"
cat "$RUN/stub.log"
exit $STATUS
