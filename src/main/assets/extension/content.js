// Relaie les requêtes de la page {id, command, payload} vers l'application native
// "posdevice" par un Port, et renvoie ses réponses et événements à la page.
const port = browser.runtime.connectNative("posdevice");

port.onMessage.addListener((message) => {
  window.postMessage({ source: "posdevice-native", message }, "*");
});

window.addEventListener("message", (event) => {
  const data = event.data;
  if (event.source !== window || !data || data.source !== "posdevice-page") {
    return;
  }
  port.postMessage(data.request);
});
