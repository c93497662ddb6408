// The RUM browser script. RUMScriptServlet sends it after "var APMRUM = {config, collectorURL};".
// It posts the page's load timing to rum/data and each uncaught error to rum/trace, as text/plain
// so that the browser sends no CORS preflight.
(function () {
	var source = document.currentScript ? document.currentScript.src : "";
	var appKey = decodeURIComponent((/[?&]appKey=([^&]*)/.exec(source) || ["", ""])[1]);
	var sessionId = Date.now().toString(36) + Math.random().toString(36).substring(2);

	function send(path, record) {
		record.configInfo = { appKey: appKey };
		record.sessionInfo = { sessionId: sessionId, userAgent: navigator.userAgent, language: navigator.language, screen: screen.width + "x" + screen.height };
		record.url = location.href;
		record.time = Date.now();
		var request = new XMLHttpRequest();
		request.open("POST", APMRUM.collectorURL + path, true);
		request.setRequestHeader("Content-Type", "text/plain");
		request.send(JSON.stringify(record));
	}

	window.addEventListener("load", function () {
		// After the load event has ended, so that its end time is known.
		setTimeout(function () {
			var t = performance.timing;
			send("/rum/data", { timing: {
				dns: t.domainLookupEnd - t.domainLookupStart,
				connect: t.connectEnd - t.connectStart,
				firstByte: t.responseStart - t.navigationStart,
				domReady: t.domContentLoadedEventEnd - t.navigationStart,
				load: t.loadEventEnd - t.navigationStart
			} });
		}, 0);
	});

	window.addEventListener("error", function (event) {
		send("/rum/trace", { error: { message: event.message, source: event.filename, line: event.lineno, column: event.colno } });
	});
})();
