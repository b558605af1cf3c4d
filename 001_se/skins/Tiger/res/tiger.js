// Tiger: keyboard and click navigation, the slideshow and right-click protection. The page's
// body carries the skin settings as data attributes.
document.addEventListener('DOMContentLoaded', function () {
  var body = document.body, d = body.dataset;
  function go(rel) {
    var a = document.querySelector('a[rel="' + rel + '"]');
    if (a) location.href = a.href;
  }
  if (d.keys === 'true') {
    document.addEventListener('keydown', function (e) {
      if (e.key === 'ArrowLeft') go('prev');
      else if (e.key === 'ArrowRight') go('next');
      else if (e.key === 'ArrowUp' || e.key === 'Escape') go('up');
    });
  }
  if (d.clickNext === 'false') {
    var next = document.querySelector('figure a.next');
    if (next) next.removeAttribute('href');
  }
  if (d.slideshow === 'true') {
    setTimeout(function () { go('next'); }, parseFloat(d.delay || '4') * 1000);
  }
  if (d.protect === 'true') {
    document.addEventListener('contextmenu', function (e) { if (e.target.tagName === 'IMG') e.preventDefault(); });
  }
  var video = document.querySelector('video[data-autoplay="true"]');
  if (video) video.play();
});
