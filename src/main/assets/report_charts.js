// Draws the report's charts as SVG: insulin units per day as bars (insulinX, insulinY) and the
// glucose readings of the first series of trans as points over time.
(function () {
    var NS = 'http://www.w3.org/2000/svg';
    var W = 700, H = 200, LEFT = 40, BOTTOM = 20;

    function add(parent, tag, attrs, text) {
        var el = document.createElementNS(NS, tag);
        for (var key in attrs) el.setAttribute(key, attrs[key]);
        if (text !== undefined) el.textContent = text;
        parent.appendChild(el);
        return el;
    }

    function frame(id, max) {
        var svg = add(document.getElementById(id), 'svg', {viewBox: '0 0 ' + W + ' ' + H});
        add(svg, 'line', {'class': 'axis', x1: LEFT, y1: H - BOTTOM, x2: W, y2: H - BOTTOM});
        add(svg, 'line', {'class': 'axis', x1: LEFT, y1: 0, x2: LEFT, y2: H - BOTTOM});
        add(svg, 'text', {x: 2, y: 10}, String(Math.round(max * 10) / 10));
        add(svg, 'text', {x: 2, y: H - BOTTOM}, '0');
        return svg;
    }

    function y(value, max) {
        return (H - BOTTOM) - (H - BOTTOM - 10) * value / max;
    }

    function bars(id, labels, values) {
        var max = Math.max.apply(null, values.map(function (v) { return v || 0; }).concat([1]));
        var svg = frame(id, max);
        var step = (W - LEFT) / Math.max(labels.length, 1);
        labels.forEach(function (label, i) {
            var x = LEFT + i * step;
            if (values[i]) {
                add(svg, 'rect', {'class': 'bar', x: x + step * 0.2, y: y(values[i], max),
                    width: step * 0.6, height: (H - BOTTOM) - y(values[i], max)});
            }
            add(svg, 'text', {x: x + step * 0.3, y: H - 5}, label);
        });
    }

    function points(id, series) {
        var data = series.length ? series[0].data : [];
        var times = data.map(function (d) { return Date.parse(d.timestamp); });
        var max = Math.max.apply(null, data.map(function (d) { return d.value; }).concat([1]));
        var svg = frame(id, max);
        var first = Math.min.apply(null, times), last = Math.max.apply(null, times);
        data.forEach(function (d, i) {
            var x = LEFT + 5 + (W - LEFT - 10) * (last > first ? (times[i] - first) / (last - first) : 0.5);
            add(svg, 'circle', {'class': 'point', cx: x, cy: y(d.value, max), r: 2.5});
        });
    }

    bars('insulin_chart', insulinX, insulinY);
    points('glucose_chart', trans);
})();
